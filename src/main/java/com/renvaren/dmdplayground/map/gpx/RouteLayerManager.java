/*
 * Shows route pins for GPX tracks as tappable map layers, one layer per track id. requestOverlay
 * asks the RouteListener for a track's pins; the callback builds an ItemLayer with createOverlay,
 * then adds it to the caller's list, to uRootElement and to the map layers. removeOverlay undoes
 * that registration, and hitTest reports whether a screen tap lands on any pin in an enabled
 * stored layer. A single lazily drawn pinIcon is shared by every marker of every layer.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.BitmapSymbolSource;
import unnamed.DistanceResult;
import unnamed.GeoPoint;
import unnamed.ItemLayer;
import unnamed.MapItem;
import unnamed.MapView;
import unnamed.MarkerItem;
import unnamed.MarkerSymbol;

public final class RouteLayerManager {

    /** Decides whether an overlay may be added for a track. */
    public interface OverlayFilter {
        /**
         * Consulted only after a route has loaded; returning false drops the pins, so no layer is
         * built or stored for that track.
         */
        boolean accept(String trackId, List mapView);
    }

    /** A titled pin position. */
    public static final class PinSpec {
        /**
         * A null title makes createOverlay skip the pin, since the title is also the value passed
         * back on tap.
         */
        public final String title;
        public final double latitude;
        public final double longitude;

        public PinSpec(String title, double latitude, double longitude) {
            this.title = title;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
    public interface RouteCallback {
        /**
         * Receives PinSpec entries; a null or empty list adds nothing.
         */
        void onRouteLoaded(List label);
    }

    public interface RouteListener {
        void onItemSelected(String hubGpxId, String title);
        /**
         * requestOverlay does all its map work inside the callback given here, not when this
         * method returns.
         */
        void requestRoute(String hubGpxId, RouteCallback callback);
    }

    public final MapView mapView;
    public final float density;
    /**
     * Runs after each overlay is added, but not after removeOverlay.
     */
    public final Runnable changeCallback;
    public final OverlayFilter overlayFilter;
    public RouteListener listener;
    public MarkerSymbol pinIcon;
    /**
     * Track id to its ItemLayer; the containsKey check in requestOverlay keeps at most one layer
     * per id.
     */
    public final Map uRootElement = new HashMap();

    public RouteLayerManager(MapView mapView, float density, Runnable changeCallback,
                             OverlayFilter overlayFilter) {
        this.mapView = mapView;
        this.density = density;
        this.changeCallback = changeCallback;
        this.overlayFilter = overlayFilter;
    }

    public void setListener(RouteListener listener) {
        this.listener = listener;
    }

    public boolean hitTest(float screenX, float screenY) {
        if (mapView == null || uRootElement.isEmpty()) {
            return false;
        }
        // Tap coordinates are shifted so the view centre is the origin, e.g. a 1080x1920 view and
        // a tap at (600, 1000) gives (60, 40).
        float centerX = mapView.getWidth() / 2f;
        float centerY = mapView.getHeight() / 2f;
        float mapX = screenX - centerX;
        float mapY = screenY - centerY;

        DistanceResult distance = new DistanceResult();
        for(Iterator it = uRootElement.values().iterator(); it.hasNext(); ) {
            ItemLayer pinLayer = (ItemLayer) it.next();
            // Layers that are turned off can't be hit, even though they stay in the map.
            if (!pinLayer.isEnabled()) {
                continue;
            }
            // Code that also locks the layer can't change its items while they are walked.
            synchronized (pinLayer) {
                for(Iterator it1 = pinLayer.getItems().iterator(); it1.hasNext(); ) {
                    MapItem item = (MapItem) it1.next();
                    MarkerSymbol symbol = item.getMarker();
                    if (symbol == null || item.getPoint() == null) {
                        continue;
                    }
                    // The pin's screen position goes into distance, and its offset from the tap is
                    // handed to the symbol; the first true answer ends the search.
                    mapView.viewport().toScreenPoint(item.getPoint(), distance);
                    if (symbol.g((float) (mapX - distance.x), (float) (mapY - distance.y))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void requestOverlay(GpxTrack track, final List mapView) {
        // Without a listener, a view or a track, no route is asked for at all.
        if (listener == null || this.mapView == null || track == null) {
            return;
        }

        String hubId = track.getHubGpxId();
        if (hubId == null || hubId.isEmpty()) {
            return;
        }
        final String trackIdFinal = track.getId();
        final String hubIdFinal = hubId;
        listener.requestRoute(hubIdFinal, new RouteCallback() {
            @Override
            public void onRouteLoaded(List label) {
                if (label == null || label.isEmpty()) {
                    return;
                }
                // The filter is checked only when the pins arrive, so a track hidden meanwhile
                // gets no layer.
                if (!overlayFilter.accept(trackIdFinal, mapView)) {
                    return;
                }
                // If two requests for one track are pending, only the first to finish adds a
                // layer.
                if (uRootElement.containsKey(trackIdFinal)) {
                    return;
                }

                ItemLayer overlay = createOverlay(hubIdFinal, label);
                // The caller's list, uRootElement and the map layers are updated before
                // changeCallback and the redraw, so both already see the new layer.
                mapView.add(overlay);
                uRootElement.put(trackIdFinal, overlay);
                RouteLayerManager.this.mapView.layers().add(overlay);
                changeCallback.run();
                RouteLayerManager.this.mapView.updateMap(true);
            }
        });
    }

    /**
     * The entry in uRootElement is dropped and its layer leaves the map layers. hitTest then
     * ignores that layer, and requestOverlay may add a new one for the id.
     */
    public void removeOverlay(String trackId) {
        if (trackId != null) {
            ItemLayer removed = (ItemLayer) uRootElement.remove(trackId);
            // The entry is dropped even without a view; only the layer removal and redraw need
            // one.
            if (removed != null && mapView != null) {
                mapView.layers().remove(removed);
                mapView.updateMap(true);
            }
        }
    }

    public final ItemLayer createOverlay(final String hubId, List label) {
        // Drawn once; later overlays reuse the same symbol.
        if (pinIcon == null) {
            pinIcon = createPinIcon();
        }
        ItemLayer layer = new ItemLayer(this.mapView, pinIcon);
        layer.setItemListener(new ItemLayer.ItemListener() {
            @Override
            public boolean onItemTap(int index, Object item) {
                return handleTap(index, (MapItem) item);
            }

            @Override
            public boolean onItemLongPress(int index, Object item) {
                return handleLongTap(index, (MapItem) item);
            }

            public boolean handleTap(int index, MapItem item) {
                Object title = null;
                if (item instanceof MarkerItem) {
                    title = ((MarkerItem) item).c();
                }
                // A tap is consumed only for a MarkerItem whose c() value is a String and while a
                // listener is set; otherwise the map gets it.
                if (listener != null && title instanceof String) {
                    listener.onItemSelected(hubId, (String) title);
                    return true;
                }
                return false;
            }

            public boolean handleLongTap(int index, MapItem item) {
                // Long presses are never consumed.
                return false;
            }
        });
        for(Iterator it = label.iterator(); it.hasNext(); ) {
            PinSpec spec = (PinSpec) it.next();
            if (spec == null || spec.title == null) {
                continue;
            }
            // Each pin sits at its own latitude and longitude and is handed the shared pinIcon.
            MarkerItem item = new MarkerItem(spec.title, "", "",
                    new GeoPoint(spec.latitude, spec.longitude));
            item.d(pinIcon);
            layer.addItem(item);
        }
        return layer;
    }

    public final MarkerSymbol createPinIcon() {
        // Scales with density but never below 24 px: density 0.5 gives 16, raised to 24; density 3
        // gives 96.
        int size = (int) (density * 32f);
        if (size < 24) {
            size = 24;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        // At size 96 the radius is about 40.3, leaving a margin inside the bitmap.
        float radius = size * 0.42f;

        paint.setColor(0x55000000);
        // A translucent copy, drawn first and nudged down by 1.2 density units, shows below the
        // main disc.
        canvas.drawCircle(center, center + density * 1.2f, radius, paint);
        paint.setColor(0xFF1E293B);
        canvas.drawCircle(center, center, radius, paint);
        // The white ring is stroked over the dark disc's edge, at least 1.5 px wide.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, density * 2f));
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(center, center, radius, paint);
        paint.setStyle(Paint.Style.FILL);

        float bodyWidth = size * 0.44f;
        float bodyHeight = size * 0.30f;
        // The white body is 44% by 30% of the size, moved down by 3% of it; a narrower rectangle
        // sits on its top edge.
        RectF body = new RectF(center - bodyWidth / 2f, center - bodyHeight / 2f + size * 0.03f,
                center + bodyWidth / 2f, center + bodyHeight / 2f + size * 0.03f);
        canvas.drawRoundRect(body, size * 0.05f, size * 0.05f, paint);
        RectF flag = new RectF(center - bodyWidth * 0.22f, body.top - size * 0.07f,
                center + bodyWidth * 0.22f, body.top + size * 0.02f);
        canvas.drawRoundRect(flag, size * 0.03f, size * 0.03f, paint);
        paint.setColor(0xFF1E293B);
        // A dark disc and a smaller white disc, both centred on the body, are drawn over it in
        // that order.
        canvas.drawCircle(center, body.centerY(), bodyHeight * 0.34f, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(center, body.centerY(), bodyHeight * 0.18f, paint);

        return new MarkerSymbol(new BitmapSymbolSource(bitmap), MarkerSymbol.b.CENTER);
    }
}
