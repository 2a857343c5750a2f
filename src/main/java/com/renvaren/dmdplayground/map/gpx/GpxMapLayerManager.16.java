package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import com.renvaren.dmdplayground.map.views.SpeedLimitIconGenerator;
import com.renvaren.dmdplayground.utils.FontCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.geometries.Style;

public class GpxMapLayerManager {

    private final Context context;
    private final float dpiScaled;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── Exit bubble layer ─────────────────────────────────────────────────
    private ItemizedLayer exitBubbleLayer;

    private final Map<String, List<Layer>> fileLayers = new HashMap<>();
    private final Map<String, GpxFile> mountedFilesById = new HashMap<>();

    private int speedLimitMarkerSize;
    private int instructionMarkerSize;

    private ItemizedLayer speedLimitMarkerLayer;
    private ItemizedLayer warningMarkerLayer;

    private List<InstructionPoint> lastInstructionMarkers = null;

    // ── Last-position pins ────────────────────────────────────────────────
    private int waypointIconSize;

    private final List<LastPositionPin> lastPositionPins = new ArrayList<>();
    private long lastPositionSignature = 0L;
    /**
     * Last full request from {@link #updateLastPositionMarkers} — may include files that aren't
     * drawn yet. Kept so the pins can be re-applied later.
     */
    private final List<LastPositionPin> lastPositionRequested = new ArrayList<>();

    private final Runnable lastPositionReapply = this::applyLastPositionPins;

    private ItemizedLayer lastPositionMarkerLayer;

    private final SparseArray<MarkerSymbol> lastPositionSymbols;
    private int lastPositionSymbolSize = 0;

    // ── Unridden-start pin ────────────────────────────────────────────────
    private MarkerSymbol unriddenStartSymbol;
    private int unriddenStartSymbolSize = 0;

    private final org.oscim.map.Map vtmMap;

    private LastPositionTapListener lastPositionTapListener;
    private RouteAlertMarkerTapListener routeAlertMarkerTapListener;

    private double lastSpeedLimitLat;
    private double lastSpeedLimitLon;
    private int lastSpeedLimitKmh = -1;
    private boolean lastSpeedLimitOverlap = false;

    public interface RouteAlertMarkerTapListener {
        void onRouteAlertMarkerTap(String markerId);
    }

    /** An exit bubble: a map position plus the label to show there. */
    public static class ExitBubble {
        public final double lat;
        public final double lon;
        public final String label;

        public ExitBubble(double lat, double lon, String label) {
            this.lat = lat;
            this.lon = lon;
            this.label = label;
        }
    }

    public void updateSpeedLimitMarkers(GpxProgressTracker.UpcomingSpeedLimit limit) {
        if (limit == null || limit.limitKmh <= 0) {
            if (speedLimitMarkerLayer != null) {
                vtmMap.layers().remove(speedLimitMarkerLayer);
                speedLimitMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            // Resetting the value means a later limit can never match the last-rendered state.
            lastSpeedLimitKmh = -1;
            return;
        }

        // Detect whether this limit overlaps an active instruction marker.
        // If it does, shift its hotspot down so the two don't stack on top of each other.
        boolean overlap = false;
        if (lastInstructionMarkers != null) {
            for (InstructionPoint m : lastInstructionMarkers) {
                // A limit within 20 m of any instruction marker counts as overlapping.
                if (m != null && GpxProgressTracker.haversineM(
                        limit.lat, limit.lon, m.getLat(), m.getLon()) <= 20.0) {
                    overlap = true;
                    break;
                }
            }
        }

        // If the limit value, position, AND overlap state are identical to what we last
        // rendered, skip all work.
        if (speedLimitMarkerLayer != null
                && limit.limitKmh == lastSpeedLimitKmh
                && limit.lat == lastSpeedLimitLat
                && limit.lon == lastSpeedLimitLon
                && overlap == lastSpeedLimitOverlap) {
            return;
        }

        Bitmap bmp = SpeedLimitIconGenerator.getIconBitmap(context, speedLimitMarkerSize, limit.limitKmh);

        // With no icon for this value, the marker is removed rather than left showing an older
        // limit.
        if (bmp == null) {
            if (speedLimitMarkerLayer != null) {
                vtmMap.layers().remove(speedLimitMarkerLayer);
                speedLimitMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            lastSpeedLimitKmh = -1;
            return;
        }

        boolean layerIsNew = (speedLimitMarkerLayer == null);
        if (layerIsNew) {
            MarkerSymbol dummy = new MarkerSymbol(
                    new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER, true);
            speedLimitMarkerLayer = new ItemizedLayer(vtmMap, dummy);
        }

        // The layer holds a single item, which is replaced on every change.
        speedLimitMarkerLayer.removeAllItems();

        MarkerSymbol sym;
        if (overlap) {
            float iconRadius = instructionMarkerSize / 2f;
            float gapPx = 6f;
            // The hotspot's vertical fraction goes past 1.0, so the geo point sits below the
            // bitmap and the icon is lifted clear of the instruction icon centred there. For
            // example, instructionMarkerSize 48 and speedLimitMarkerSize 40 give (24 + 6) / 40 + 1
            // = 1.75, so the point lies 30 px below the icon's bottom edge. Math.max keeps a zero
            // size from dividing by zero.
            float anchorV = (iconRadius + gapPx) / Math.max(1, speedLimitMarkerSize) + 1.0f;
            sym = new MarkerSymbol(new AndroidBitmap(bmp), 0.5f, anchorV, true);
        } else {
            sym = new MarkerSymbol(new AndroidBitmap(bmp),
                    MarkerSymbol.HotspotPlace.CENTER, true);
        }

        MarkerItem item = new MarkerItem("", "", new GeoPoint(limit.lat, limit.lon));
        item.setMarker(sym);
        speedLimitMarkerLayer.addItem(item);
        speedLimitMarkerLayer.update();

        // The layer is added to the map only after it holds its item. Adding a layer requires a
        // reorder so it lands in the right stacking position.
        if (layerIsNew) {
            vtmMap.layers().add(speedLimitMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);

        lastSpeedLimitKmh     = limit.limitKmh;
        lastSpeedLimitLat     = limit.lat;
        lastSpeedLimitLon     = limit.lon;
        lastSpeedLimitOverlap = overlap;
    }


    public void updateLastPositionMarkers(List<LastPositionPin> pins) {
        // The request is kept in full, including pins whose file isn't drawn yet, so a later
        // reapply can show them once the file is drawn.
        lastPositionRequested.clear();
        if (pins != null) {
            lastPositionRequested.addAll(pins);
        }
        // Cancel any pending deferred reapply before applying the new request directly.
        mainHandler.removeCallbacks(lastPositionReapply);
        applyLastPositionPins();
    }

    /**
     * Returns true once the GPX file has layers on the map and more than one drawn point.
     * Used to gate resume-marker drawing so the pin only appears after the route is visible.
     */
    public boolean isFileDrawn(String fileId) {
        if (fileId == null) return false;
        List<Layer> layers = fileLayers.get(fileId);
        if (layers == null || layers.isEmpty()) return false;
        GpxFile file = mountedFilesById.get(fileId);
        return file != null && file.drawnPointCount() > 1;
    }

    private boolean isLastPositionRequested(String fileId) {
        for (LastPositionPin p : lastPositionRequested) {
            if (fileId.equals(p.fileId)) return true;
        }
        return false;
    }

    /**
     * Nothing needs doing when no pins are requested and there is no layer to remove. Removing
     * before posting collapses repeated calls into a single deferred apply on the main thread.
     */
    private void scheduleLastPositionReapply() {
        if (lastPositionRequested.isEmpty() && lastPositionMarkerLayer == null) return;
        mainHandler.removeCallbacks(lastPositionReapply);
        mainHandler.post(lastPositionReapply);
    }

    private void applyLastPositionPins() {
        // Only pins whose file is already drawn are shown.
        List<LastPositionPin> visible = new ArrayList<>(lastPositionRequested.size());
        for (LastPositionPin pin : lastPositionRequested) {
            if (isFileDrawn(pin.fileId)) {
                visible.add(pin);
            }
        }

        if (visible.isEmpty()) {
            if (lastPositionMarkerLayer != null) {
                vtmMap.layers().remove(lastPositionMarkerLayer);
                lastPositionMarkerLayer = null;
                lastPositionPins.clear();
                // Resetting the signature ensures the next non-empty request rebuilds the layer
                // instead of matching a stale signature.
                lastPositionSignature = 0L;
                vtmMap.updateMap(true);
            }
            return;
        }

        // The icon size is part of the signature, so a size change alone forces a rebuild. The
        // unridden coordinates count only for pins that actually draw that second marker.
        long signature = 31L + waypointIconSize;
        for (LastPositionPin pin : visible) {
            signature = signature * 31 + pin.fileKey.hashCode();
            signature = signature * 31 + Double.hashCode(pin.lat);
            signature = signature * 31 + Double.hashCode(pin.lon);
            signature = signature * 31 + pin.displayPct();
            if (pin.drawsUnriddenStart()) {
                signature = signature * 31 + Double.hashCode(pin.unriddenLat);
                signature = signature * 31 + Double.hashCode(pin.unriddenLon);
            }
        }
        // The layer is rebuilt only when the signature changes. lastPositionPins must still hold
        // one entry per marker, in marker order, because tap indices are looked up in it.
        if (signature == lastPositionSignature && lastPositionMarkerLayer != null) {
            // No draw changes — just keep pins[] in sync with the marker indices.
            lastPositionPins.clear();
            for (LastPositionPin pin : visible) {
                lastPositionPins.add(pin);
                // A pin that draws an unridden start owns two markers, so it appears twice here.
                // This keeps marker index and pin index aligned.
                if (pin.drawsUnriddenStart()) lastPositionPins.add(pin);
            }
            return;
        }
        lastPositionSignature = signature;

        // Used only as the layer's default symbol; every item sets its own symbol below.
        MarkerSymbol sym = getLastPositionSymbol(visible.get(0).displayPct());
        boolean layerIsNew = (lastPositionMarkerLayer == null);
        if (layerIsNew) {
            lastPositionMarkerLayer = new ItemizedLayer(vtmMap, new ArrayList<>(), sym,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                            // The index is bounds-checked because the pin list is cleared and
                            // refilled on each apply. A tap is consumed only when a listener
                            // exists and the index maps to a pin.
                            if (lastPositionTapListener != null
                                    && index >= 0 && index < lastPositionPins.size()) {
                                lastPositionTapListener.onLastPositionTapped(lastPositionPins.get(index));
                                return true;
                            }
                            return false;
                        }
                        @Override
                        public boolean onItemLongPress(int index, MarkerInterface item) {
                            return false;
                        }
                    });
        }
        lastPositionMarkerLayer.removeAllItems();
        lastPositionPins.clear();

        // The capacity allows for up to two markers per pin.
        List<MarkerInterface> markers = new ArrayList<>(visible.size() * 2);
        for (LastPositionPin pin : visible) {
            // A null file name becomes an empty marker title.
            String markerTitle = pin.fileName != null ? pin.fileName : "";
            MarkerItem item = new MarkerItem(markerTitle, "", new GeoPoint(pin.lat, pin.lon));
            item.setMarker(getLastPositionSymbol(pin.displayPct()));
            markers.add(item);
            // This list must be appended in step with markers below, one entry per MarkerItem. The
            // tap listener maps the tapped index straight into it.
            lastPositionPins.add(pin);
            if (pin.drawsUnriddenStart()) {
                MarkerItem startItem = new MarkerItem(markerTitle, "",
                        new GeoPoint(pin.unriddenLat, pin.unriddenLon));
                startItem.setMarker(getUnriddenStartSymbol());
                markers.add(startItem);
                lastPositionPins.add(pin);
            }
        }
        lastPositionMarkerLayer.addItems(markers);
        lastPositionMarkerLayer.update();

        if (layerIsNew) {
            vtmMap.layers().add(lastPositionMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    private MarkerSymbol getLastPositionSymbol(int pct) {
        // Cached symbols are keyed by percentage and valid for a single icon size only. A size
        // change drops them all.
        if (lastPositionSymbolSize != waypointIconSize) {
            lastPositionSymbols.clear();
            lastPositionSymbolSize = waypointIconSize;
        }
        MarkerSymbol cached = lastPositionSymbols.get(pct);
        if (cached != null) return cached;
        MarkerSymbol sym;
        try {
            Bitmap bmp = ResumePinIcon.draw(waypointIconSize, pct, FontCache.getBold(context));
            sym = new MarkerSymbol(new AndroidBitmap(bmp),
                    MarkerSymbol.HotspotPlace.CENTER, true);
        } catch (Exception e) {
            Log.e("GpxMapLayers", "Failed to draw last-position pin: " + e.getMessage());
            sym = createFallbackSymbol();
        }
        // A fallback symbol is cached as well, so a failed draw isn't retried for this percentage
        // until the icon size changes.
        lastPositionSymbols.put(pct, sym);
        return sym;
    }

    private MarkerSymbol getUnriddenStartSymbol() {
        if (unriddenStartSymbol != null && unriddenStartSymbolSize == waypointIconSize) {
            return unriddenStartSymbol;
        }
        // The size is recorded before drawing, so a fallback produced by a failure is also reused
        // until the size changes.
        unriddenStartSymbolSize = waypointIconSize;
        MarkerSymbol sym;
        try {
            Bitmap bmp = ResumePinIcon.drawUnriddenStart(waypointIconSize);
            sym = new MarkerSymbol(new AndroidBitmap(bmp),
                    MarkerSymbol.HotspotPlace.CENTER, true);
        } catch (Exception e) {
            Log.e("GpxMapLayers", "Failed to draw unridden-start pin: " + e.getMessage());
            sym = createFallbackSymbol();
        }
        unriddenStartSymbol = sym;
        return sym;
    }

    /**
     * Renders all exit-bubble labels as individual flat markers, each anchored at its
     * {@code lat/lon} by the lower-left corner of its bitmap.
     *
     * Bubbles whose anchor falls inside {@code routeScreenRect} (screen pixels) are skipped.
     * If no bubble remains, the layer is removed.
     *
     * Pass an empty/null list to remove all bubbles.
     */
    public void updateExitBubbles(List<ExitBubble> bubbles, Rect routeScreenRect) {
        if (bubbles == null || bubbles.isEmpty()) {
            if (exitBubbleLayer != null) {
                vtmMap.layers().remove(exitBubbleLayer);
                exitBubbleLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        boolean layerIsNew = (exitBubbleLayer == null);
        if (layerIsNew) {
            // The 1x1 bitmap is only the layer default; each bubble sets its own symbol.
            Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            MarkerSymbol dummy = new MarkerSymbol(new AndroidBitmap(placeholder),
                    MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            exitBubbleLayer = new ItemizedLayer(vtmMap, dummy);
        }

        exitBubbleLayer.removeAllItems();
        int drawn = 0;
        // Re-use a scratch Point to avoid a per-bubble allocation.
        int mapW = vtmMap.getWidth();
        int mapH = vtmMap.getHeight();
        org.oscim.core.Point screenPt = new org.oscim.core.Point();
        for (ExitBubble b : bubbles) {
            if (b == null || b.label == null || b.label.isEmpty()) continue;
            // Skip bubbles whose anchor is inside the route's on-screen bounding box.
            if (routeScreenRect != null && !routeScreenRect.isEmpty()) {
                try {
                    double mx = MercatorProjection.longitudeToX(b.lon);
                    double my = MercatorProjection.latitudeToY(b.lat);
                    vtmMap.viewport().toScreenPoint(mx, my, screenPt);
                    // toScreenPoint is relative to the map centre; convert to pixel coords.
                    int px = (int) (float) (screenPt.x + mapW / 2.0);
                    int py = (int) (float) (screenPt.y + mapH / 2.0);
                    if (routeScreenRect.contains(px, py)) continue;
                } catch (Throwable ignored) {
                    // Map not ready — fall through and draw the bubble.
                }
            }
            Bitmap bmp = getOrCreateExitBubbleBitmap(b.label);
            MarkerSymbol sym = new MarkerSymbol(new AndroidBitmap(bmp),
                    MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER, true);
            MarkerItem item = new MarkerItem(b.label, "", new GeoPoint(b.lat, b.lon));
            item.setMarker(sym);
            exitBubbleLayer.addItem(item);
            drawn++;
        }

        // When every bubble was filtered out, the layer is dropped rather than left on the map
        // with no items.
        if (drawn == 0) {
            vtmMap.layers().remove(exitBubbleLayer);
            exitBubbleLayer = null;
            vtmMap.updateMap(true);
            return;
        }

        exitBubbleLayer.update();
        if (layerIsNew) {
            vtmMap.layers().add(exitBubbleLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    // Bubble bitmaps are cached per label.
    private final java.util.Map<String, Bitmap> exitBubbleBitmapCache = new java.util.HashMap<>();

    /**
     * The cache is keyed by label only. That holds because dpiScaled is final and the styling is
     * fixed.
     */
    private Bitmap getOrCreateExitBubbleBitmap(String label) {
        Bitmap cached = exitBubbleBitmapCache.get(label);
        if (cached != null) return cached;

        float textSizePx = 14f * dpiScaled;

        android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSizePx);
        textPaint.setTypeface(FontCache.systemBold());
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        float textWidth = textPaint.measureText(label);
        android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        int hPad = Math.round(10f * dpiScaled);
        int vPad = Math.round(5f * dpiScaled);
        // The bitmap is widened on the left and extended at the bottom by this margin, and the
        // pill is drawn at x = shadowRadius, y = 0. The LOWER_LEFT_CORNER hotspot therefore sits
        // shadowRadius px left of and below the pill. With dpiScaled 2 this gives a text size of
        // 28, hPad 20, vPad 10, stroke 3 and a margin of 28. A 100 px label becomes a 146 px wide
        // pill in a 174 px wide bitmap.
        int shadowRadius = Math.round(textSizePx);
        int strokeWidth = Math.round(1.5f * dpiScaled);

        int bubbleWidth = Math.round(textWidth) + hPad * 2 + strokeWidth * 2;
        int bubbleHeight = Math.round(textHeight) + vPad * 2 + strokeWidth * 2;

        float centerX = shadowRadius + bubbleWidth / 2f;

        int bmpWidth = bubbleWidth + shadowRadius;
        int bmpHeight = bubbleHeight + shadowRadius;

        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        android.graphics.Paint fillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(android.graphics.Paint.Style.FILL);

        // Outer white pill
        fillPaint.setColor(Color.WHITE);
        RectF outerRect = new RectF(shadowRadius, 0f, shadowRadius + bubbleWidth, bubbleHeight);
        float outerRadius = bubbleHeight / 2f;
        canvas.drawRoundRect(outerRect, outerRadius, outerRadius, fillPaint);

        // Inner blue pill
        fillPaint.setColor(0xFF0F4C81);
        float innerLeft = shadowRadius + strokeWidth;
        float innerTop = strokeWidth;
        float innerRight = shadowRadius + bubbleWidth - strokeWidth;
        float innerBottom = bubbleHeight - strokeWidth;
        RectF innerRect = new RectF(innerLeft, innerTop, innerRight, innerBottom);
        // The radius is half the inner height, so the inner pill stays fully rounded inside the
        // white outline.
        float innerRadius = (bubbleHeight - strokeWidth * 2) / 2f;
        canvas.drawRoundRect(innerRect, innerRadius, innerRadius, fillPaint);

        // The font ascent is negative, so subtracting it puts the top of the text vPad below the
        // inner pill's top edge.
        float textY = innerTop + vPad - fm.ascent;
        canvas.drawText(label, centerX, textY, textPaint);

        exitBubbleBitmapCache.put(label, bitmap);
        return bitmap;
    }

    /**
     * Shows the given warning markers along the route.
     * Pass null or empty list to remove markers.
     */
    public void updateWarningMarkers(List<GpxProgressTracker.UpcomingWarning> warnings) {
        if (warnings == null || warnings.isEmpty()) {
            if (warningMarkerLayer != null) {
                vtmMap.layers().remove(warningMarkerLayer);
                warningMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        boolean layerIsNew = (warningMarkerLayer == null);
        if (layerIsNew) {
            // This colour only seeds the layer's default symbol; each warning sets its own symbol.
            MarkerSymbol dummy = getUnpavedWarningSymbol(0xFFE0D1BA);
            warningMarkerLayer = new ItemizedLayer(vtmMap, dummy);
        }

        warningMarkerLayer.removeAllItems();

        List<MarkerInterface> markers = new ArrayList<>(warnings.size());
        for (GpxProgressTracker.UpcomingWarning w : warnings) {
            MarkerSymbol sym;
            String label;
            if (w.type == GpxProgressTracker.WarningType.SLOPE) {
                sym = getSlopeWarningSymbol(w.color, w.ascending);
                // Slope labels carry an arrow for direction, while unpaved labels use the
                // description as is.
                label = w.description + (w.ascending ? " ↑" : " ↓");
            } else {
                sym = getUnpavedWarningSymbol(w.color);
                label = w.description;
            }
            MarkerItem item = new MarkerItem(label, "", new GeoPoint(w.lat, w.lon));
            item.setMarker(sym);
            markers.add(item);
        }

        warningMarkerLayer.addItems(markers);
        warningMarkerLayer.update();

        if (layerIsNew) {
            vtmMap.layers().add(warningMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    public void setRouteAlertMarkerTapListener(RouteAlertMarkerTapListener listener) {
        this.routeAlertMarkerTapListener = listener;
    }
}
