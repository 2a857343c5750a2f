package com.renvaren.dmdplayground.map.gpx;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.AutoPoiManager;
import com.renvaren.dmdplayground.map.RouteFireService;
import com.renvaren.dmdplayground.map.RouteWeatherService;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import com.renvaren.dmdplayground.map.views.route_weather_view;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.theme.styles.LineStyle;

public class GpxMapLayerManager {

    private final org.oscim.map.Map vtmMap;
    private final float dpiScaled;

    // Route alert markers
    private ItemizedLayer routeAlertMarkerLayer;
    private RouteAlertMarkerTapListener routeAlertMarkerTapListener;
    private final Map<String, MarkerSymbol> routeAlertSymbolCache = new HashMap<>();
    private List<String> currentRouteAlertKinds;

    // Auto POI markers
    private ItemizedLayer autoPoiMarkerLayer;
    private AutoPoiMarkerTapListener autoPoiMarkerTapListener;
    private List<AutoPoiManager.AutoPoiResult> currentAutoPoiResults = Collections.emptyList();
    private long autoPoiMarkerSignature = 0L;
    private boolean autoPoiMarkersHiddenByZoom;

    public interface AutoPoiMarkerTapListener {
        void onAutoPoiMarkerTap(AutoPoiManager.AutoPoiResult result);
    }

    public void updateRouteAlertMarkers(List<RouteWeatherService.RouteWeatherCheckpoint> warnings,
                                        List<RouteFireService.FireDetection> fires) {
        if (vtmMap == null) return;

        // Null and empty are treated alike. With no alerts of either type, the layer is detached
        // and dropped.
        if ((warnings == null || warnings.isEmpty()) && (fires == null || fires.isEmpty())) {
            if (routeAlertMarkerLayer != null) {
                vtmMap.layers().remove(routeAlertMarkerLayer);
                routeAlertMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        List<MarkerInterface> markers = new ArrayList<>();
        List<String> kinds = new ArrayList<>();

        if (warnings != null) {
            for (RouteWeatherService.RouteWeatherCheckpoint wp : warnings) {
                if (wp == null) continue;
                String kind = wp.getPinKind();
                if (kind == null) continue;
                String badge = wp.warningText != null ? wp.warningText : "";
                MarkerItem item = new MarkerItem(badge, "", new GeoPoint(wp.lat, wp.lon));
                item.setMarker(getRouteAlertSymbol(kind));
                markers.add(item);
                kinds.add(kind);
            }
        }

        if (fires != null) {
            for (RouteFireService.FireDetection d : fires) {
                if (d == null) continue;
                MarkerItem item = new MarkerItem("fire", "", new GeoPoint(d.lat, d.lon));
                item.setMarker(getRouteAlertSymbol("fire"));
                markers.add(item);
                kinds.add("fire");
            }
        }

        if (markers.isEmpty()) {
            // Every entry was null or had no pin kind, so this is handled like empty input and
            // removes the layer.
            updateRouteAlertMarkers(null, null);
            return;
        }

        boolean layerCreated = routeAlertMarkerLayer == null;
        if (layerCreated) {
            // The fire pin is only the layer's default. Every item sets its own symbol.
            routeAlertMarkerLayer = new ItemizedLayer(vtmMap, getRouteAlertSymbol("fire"));
            routeAlertMarkerLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    // The tap index is the item's position in the layer. It matches
                    // currentRouteAlertKinds because markers and kinds are appended together for
                    // every accepted entry.
                    if (routeAlertMarkerTapListener != null && index >= 0 && index < currentRouteAlertKinds.size()) {
                        routeAlertMarkerTapListener.onRouteAlertMarkerTap(currentRouteAlertKinds.get(index));
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
            });
        }

        // The kinds are swapped in before the items are replaced, so indices delivered by later
        // taps line up with the new markers.
        currentRouteAlertKinds = kinds;

        routeAlertMarkerLayer.removeAllItems();
        routeAlertMarkerLayer.addItems(markers);
        routeAlertMarkerLayer.update();

        // The layer is added to the map only once, after its items are loaded, and reordering is
        // requested only then.
        if (layerCreated) {
            vtmMap.layers().add(routeAlertMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    private MarkerSymbol getRouteAlertSymbol(String kind) {
        MarkerSymbol cached = routeAlertSymbolCache.get(kind);
        if (cached != null) return cached;

        Bitmap bmp = createRouteAlertPinBitmap(kind);
        // Symbols are cached per kind for the life of this manager, so the pin color for a kind is
        // fixed at its first use.
        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER, true);
        routeAlertSymbolCache.put(kind, symbol);
        return symbol;
    }

    private Bitmap createRouteAlertPinBitmap(String kind) {
        boolean isFire = "fire".equals(kind);

        int sizePx = DisplayUtils.getScaledPx(isFire ? 40 : 38);
        int color = isFire ? 0xFFEF4444 : RouteWeatherService.getPinColor(kind);

        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        // The pin radius is 0.42 of the bitmap. For sizePx 100 it is 42, and the shadow drawn at
        // offset (3, 5) reaches 95 and 97, inside the bitmap.
        float pinRadius = sizePx * 0.42f;

        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setColor(0x55000000);
        canvas.drawCircle(cx + sizePx * 0.03f, cy + sizePx * 0.05f, pinRadius, p);

        p.setColor(0xEB14161C);
        canvas.drawCircle(cx, cy, pinRadius, p);

        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.getScaledPx(2));
        p.setColor(color);
        canvas.drawCircle(cx, cy, pinRadius, p);

        // The glyph radius is 0.62 of the pin radius, for example 42 * 0.62 = 26.04 px.
        drawRouteAlertGlyph(canvas, kind, cx, cy, pinRadius * 0.62f, color);

        return bitmap;
    }

    private void drawRouteAlertGlyph(Canvas canvas, String kind, float cx, float cy, float r, int color) {
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        // Strokes are at least 2 px. For r = 26, 0.18 * r is about 4.7.
        float sw = Math.max(2f, r * 0.18f);

        // Switching on a null kind would throw. Callers here pass only non-null pin kinds or
        // "fire".
        switch (kind) {
            case "wind":
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                p.setColor(color);
                canvas.drawLine(cx - r * 0.8f, cy - r * 0.45f, cx + r * 0.55f, cy - r * 0.45f, p);
                canvas.drawLine(cx - r * 0.8f, cy, cx + r * 0.8f, cy, p);
                canvas.drawLine(cx - r * 0.8f, cy + r * 0.45f, cx + r * 0.3f, cy + r * 0.45f, p);
                break;

            case "storm":
                p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(0xFF9CA3AF);
                canvas.drawCircle(cx - r * 0.25f, cy - r * 0.45f, r * 0.4f, p);
                canvas.drawCircle(cx + r * 0.3f, cy - r * 0.35f, r * 0.32f, p);
                p.setColor(0xFFFFD700);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                canvas.drawLine(cx + r * 0.1f, cy - r * 0.2f, cx - r * 0.2f, cy + r * 0.25f, p);
                canvas.drawLine(cx - r * 0.2f, cy + r * 0.25f, cx + r * 0.15f, cy + r * 0.25f, p);
                canvas.drawLine(cx + r * 0.15f, cy + r * 0.25f, cx - r * 0.1f, cy + r * 0.8f, p);
                break;

            case "heavy_rain":
            case "freezing_rain":
                p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(color);
                canvas.drawCircle(cx - r * 0.25f, cy - r * 0.35f, r * 0.42f, p);
                canvas.drawCircle(cx + r * 0.3f, cy - r * 0.25f, r * 0.34f, p);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                canvas.drawLine(cx - r * 0.35f, cy + r * 0.15f, cx - r * 0.5f, cy + r * 0.7f, p);
                canvas.drawLine(cx, cy + r * 0.2f, cx - r * 0.15f, cy + r * 0.75f, p);
                canvas.drawLine(cx + r * 0.35f, cy + r * 0.15f, cx + r * 0.2f, cy + r * 0.7f, p);
                break;

            case "heat":
                p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(color);
                canvas.drawCircle(cx, cy, r * 0.45f, p);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                // There are eight rays 45 degrees apart, running from 0.6r to 0.9r and clear of
                // the 0.45r disc.
                for (int i = 0; i < 8; i++) {
                    double angle = Math.toRadians(i * 45);
                    float x1 = cx + (float) (Math.cos(angle) * r * 0.6f);
                    float y1 = cy + (float) (Math.sin(angle) * r * 0.6f);
                    float x2 = cx + (float) (Math.cos(angle) * r * 0.9f);
                    float y2 = cy + (float) (Math.sin(angle) * r * 0.9f);
                    canvas.drawLine(x1, y1, x2, y2, p);
                }
                break;

            case "fire":
                route_weather_view.drawFlame(canvas, cx, cy, r, 0xFFF87171, 0xFFFBBF24);
                break;

            case "ice":
            case "snow":
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                p.setColor(color);
                // Three lines through the centre at 0, 60 and 120 degrees form a six-armed star.
                for (int i = 0; i < 3; i++) {
                    double angle = Math.toRadians(i * 60);
                    float dx = (float) (Math.cos(angle) * r * 0.85f);
                    float dy = (float) (Math.sin(angle) * r * 0.85f);
                    canvas.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, p);
                }
                break;

            // Fog lines, also used for any unknown kind
            case "fog":
            default:
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(sw);
                p.setColor(color);
                canvas.drawLine(cx - r * 0.8f, cy - r * 0.4f, cx + r * 0.8f, cy - r * 0.4f, p);
                canvas.drawLine(cx - r * 0.6f, cy, cx + r * 0.6f, cy, p);
                canvas.drawLine(cx - r * 0.4f, cy + r * 0.4f, cx + r * 0.4f, cy + r * 0.4f, p);
                break;
        }
    }

    public void setAutoPoiMarkerTapListener(AutoPoiMarkerTapListener listener) {
        this.autoPoiMarkerTapListener = listener;
    }

    public void updateAutoPoiMarkers(List<AutoPoiManager.AutoPoiResult> pois) {
        if (vtmMap == null) return;

        // The signature is reset so the next non-empty list builds a fresh layer.
        if (pois == null || pois.isEmpty()) {
            if (autoPoiMarkerLayer != null) {
                vtmMap.layers().remove(autoPoiMarkerLayer);
                autoPoiMarkerLayer = null;
                vtmMap.updateMap(true);
                queueLabelPass();
            }
            currentAutoPoiResults = Collections.emptyList();
            autoPoiMarkerSignature = 0;
            return;
        }

        // Signature over position and category icon; an unchanged set reuses the existing layer
        // without rebuilding its markers.
        long sig = 1469598103934665603L;
        for (AutoPoiManager.AutoPoiResult p : pois) {
            int iconRes = AutoPoiManager.getCategoryIconRes(p.slotCategoryKey);
            // The raw bits of each coordinate are hashed in list order, so a reordered list, or
            // 0.0 versus -0.0, gives a different signature and forces a rebuild.
            sig = (sig ^ Double.doubleToRawLongBits(p.lat)) * 1099511628211L;
            sig = (sig ^ Double.doubleToRawLongBits(p.lon)) * 1099511628211L;
            sig = (sig ^ iconRes) * 1099511628211L;
        }

        // This is stored before the reuse check, because tap handling resolves marker uids against
        // this list at tap time.
        currentAutoPoiResults = pois;

        // Reuse needs the layer to still be attached to the map, so a layer removed elsewhere is
        // rebuilt and re-added.
        if (autoPoiMarkerLayer != null && autoPoiMarkerSignature == sig
                && vtmMap.layers().contains(autoPoiMarkerLayer)) {
            // Unchanged set: only re-apply the zoom-hide visibility.
            boolean wantEnabled = !autoPoiMarkersHiddenByZoom;
            if (autoPoiMarkerLayer.isEnabled() != wantEnabled) {
                autoPoiMarkerLayer.setEnabled(wantEnabled);
                vtmMap.updateMap(true);
            }
            return;
        }

        MarkerSymbol singleSymbol = getSymbolForDrawable(R.drawable.ic_poi_attraction);
        if (autoPoiMarkerLayer == null) {
            autoPoiMarkerLayer = new AtlasItemizedLayer(vtmMap, new ArrayList<MarkerInterface>(), singleSymbol, new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    // The bounds check guards against a uid that no longer fits
                    // currentAutoPoiResults. The tap is consumed even when no listener is set.
                    Object uid = markerUid(item);
                    if (autoPoiMarkerTapListener != null && uid instanceof Integer) {
                        int uidInt = (Integer) uid;
                        List<AutoPoiManager.AutoPoiResult> listNow = currentAutoPoiResults;
                        if (uidInt >= 0 && uidInt < listNow.size()) {
                            autoPoiMarkerTapListener.onAutoPoiMarkerTap(listNow.get(uidInt));
                        }
                    }
                    return true;
                }

                @Override
                public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            });
        } else {
            autoPoiMarkerLayer.removeAllItems();
        }

        int failed = 0;
        for (int i = 0; i < pois.size(); i++) {
            AutoPoiManager.AutoPoiResult p = pois.get(i);
            try {
                MarkerSymbol m = getAutoPoiSymbol(AutoPoiManager.getCategoryIconRes(p.slotCategoryKey));
                // The uid is the index in pois, not the item's position in the layer, so it still
                // maps to the right result when earlier entries failed and were skipped.
                MarkerItem item = new MarkerItem(i, p.name != null ? p.name : "", "", new GeoPoint(p.lat, p.lon));
                item.setMarker(m);
                autoPoiMarkerLayer.addItem(item);
            } catch (Exception e) {
                failed++;
                Log.w("GpxMapLayers", "Failed to add auto POI marker: " + e.getMessage());
            }
        }
        autoPoiMarkerLayer.update();
        // A failed marker leaves the signature at 0, so the next call with the same list will
        // normally not match and will rebuild, retrying the markers that failed.
        autoPoiMarkerSignature = (failed == 0) ? sig : 0;

        // Re-apply the zoom-hide visibility to the rebuilt layer.
        if (isAutoPoiZoomHideActive()) {
            MapPosition pos = new MapPosition();
            vtmMap.getMapPosition(pos);
            evaluateAutoPoiZoom(pos);
        } else {
            autoPoiMarkersHiddenByZoom = false;
        }
        autoPoiMarkerLayer.setEnabled(!autoPoiMarkersHiddenByZoom);

        // This also re-attaches a reused layer that had been removed from the map.
        if (!vtmMap.layers().contains(autoPoiMarkerLayer)) {
            vtmMap.layers().add(autoPoiMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
        queueLabelPass();
    }

    // Number from the digits of an exit ref; 1 when there is none.
    private static int parseExitNumber(String ref) {
        if (ref == null) return 1;
        try {
            String digits = ref.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                int num = Integer.parseInt(digits);
                return num >= 1 ? num : 1;
            }
        } catch (NumberFormatException ignored) {}
        return 1;
    }

    private MarkerSymbol createFallbackSymbol() {
        // This is a fixed 24 px bitmap, not scaled by display density.
        Bitmap bmp = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.FILL);
        c.drawCircle(12, 12, 12, p);
        p.setColor(0xFF00B4FF);
        c.drawCircle(12, 12, 9, p);
        return new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
    }

    // -- Recording path --
    private PathLayer recordingPathLayer;
    // Points of the recorded trail shown by the recording path layer.
    private final List<GeoPoint> recordingPathPoints = new ArrayList<>();
    // Minimum ground spacing (m) between trail points; doubled each time the trail is halved.
    private double recTrailMinSpacingM = 3.0;

    public void showRecordingPath(List<GeoPoint> existingPoints, int color, int opacityPct, boolean dotted) {
        // Any previous recording layer is removed first, so at most one is shown.
        removeRecordingPath();
        // Opacity is clamped to 0..100 and scaled to 0..255. For example, 50 gives 127 after
        // truncation.
        int alpha = (int) (Math.min(100, Math.max(0, opacityPct)) * 255f / 100f);
        // The color's own alpha is discarded and replaced by the opacity-derived alpha.
        int argb = (alpha << 24) | (color & 0x00FFFFFF);
        LineStyle.LineBuilder sb = LineStyle.builder().strokeWidth(4f * dpiScaled).fixed(true)
                .cap(org.oscim.backend.canvas.Paint.Cap.ROUND);
        if (dotted) {
            // Dotted line: only the stipple is drawn, the base line is transparent.
            sb.stipple(12).stippleColor(argb).stippleWidth(4f * dpiScaled);
            // A fully transparent base line leaves only the stipple dashes visible.
            sb.color(0x00000000);
        } else {
            sb.color(argb);
        }
        LineStyle style = sb.build();
        recordingPathLayer = new PathLayer(vtmMap, style);
        recordingPathPoints.clear();
        // Spacing restarts at 3 m for each new path and doubles once per halving pass. After two
        // passes it is 12 m.
        recTrailMinSpacingM = 3.0;
        if (existingPoints != null && !existingPoints.isEmpty()) {
            recordingPathPoints.addAll(existingPoints);
            // Keep the trail within the point cap by halving it, doubling the spacing each time.
            while (recordingPathPoints.size() > 20000) { halveRecordingTrail(); recTrailMinSpacingM *= 2; }
            recordingPathLayer.setPoints(recordingPathPoints);
        }
        vtmMap.layers().add(recordingPathLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
        // This logs the number of points passed in, not the number kept after halving.
        Log.d("GpxMapLayers", "Recording path layer created with " + (existingPoints != null ? existingPoints.size() : 0) + " initial points");
    }

    public void addRecordingPoint(GeoPoint pt) {
        if (recordingPathLayer == null) {
            Log.w("GpxMapLayers", "addRecordingPoint: recordingPathLayer is null — ignoring");
            return;
        }
        // Distance-based throttle (minimum ground spacing between trail samples).
        if (!recordingPathPoints.isEmpty()) {
            GeoPoint last = recordingPathPoints.get(recordingPathPoints.size() - 1);
            // A sample closer than the current spacing to the last kept point is dropped. The
            // first point is always kept.
            if (metersBetween(last, pt) < recTrailMinSpacingM) return;
        }
        // The cap is checked before adding, and the spacing doubles together with each halving.
        if (recordingPathPoints.size() >= 20000) {
            // At the point cap, halve the trail and double the spacing.
            halveRecordingTrail();
            recTrailMinSpacingM *= 2;
        }
        recordingPathPoints.add(pt);
        recordingPathLayer.setPoints(recordingPathPoints);
        vtmMap.updateMap(true);
    }

}
