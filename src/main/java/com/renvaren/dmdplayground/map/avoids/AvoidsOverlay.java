/*
 * Draws active avoid zones as a single vector layer and rebuilds that layer from scratch when the
 * store reports a change, the selection moves or show-all flips. start subscribes to the store and
 * draws, stop unsubscribes and removes the layer, and change notifications while stopped are
 * ignored. With show-all off only the selected zone is drawn. Styles separate block from avoid
 * areas, selected and expired zones, with widths multiplied by the screen scale.
 */
package com.renvaren.dmdplayground.map.avoids;

import android.content.Context;
import android.util.Log;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

public final class AvoidsOverlay implements AvoidStore.ChangeListener {

    public final Context appContext;
    public final Map mapView;
    public final AvoidStore avoidsStore;
    public final Runnable onUpdated;
    public final float scale;

    /**
     * The layer currently on the map, or null; redraw keeps at most one.
     */
    public VectorLayer overlay;
    public boolean enabled;
    public boolean showAll;
    public String selectedId;

    public AvoidsOverlay(Context context, Map mapView, Runnable onUpdated) {
        this.appContext = context.getApplicationContext();
        this.mapView = mapView;
        this.onUpdated = onUpdated;
        this.avoidsStore = AvoidStore.getInstance(context);
        // Density times the app's own display scale when DisplayUtils is initialized, else density
        // alone; every stroke width is multiplied by it.
        this.scale = context.getResources().getDisplayMetrics().density
                * (DisplayUtils.isInitialized() ? DisplayUtils.getInstance().getScale() : 1f);
    }

    /**
     * Repeat calls do nothing until stop; show-all is reread from preferences on each start.
     */
    public void start() {
        if (enabled) {
            return;
        }
        enabled = true;
        showAll = AvoidsManager.isShowOnMap(appContext);
        avoidsStore.addListener(this);
        redraw();
    }

    /**
     * enabled is cleared first, so a notification arriving afterwards draws nothing.
     */
    public void stop() {
        enabled = false;
        avoidsStore.removeListener(this);
        removeOverlay();
    }

    public void setSelectedId(String id) {
        // Objects.equals handles null on either side, so clearing an empty selection does not
        // redraw.
        if (Objects.equals(selectedId, id)) {
            return;
        }
        selectedId = id;
        redraw();
    }

    /**
     * Written to preferences before redrawing, so the next start reads the same choice back.
     */
    public void setShowAll(boolean showAll) {
        AvoidsManager.setShowOnMap(appContext, showAll);
        this.showAll = showAll;
        redraw();
    }

    @Override
    public void onChanged() {
        if (!enabled) {
            return;
        }
        redraw();
    }

    /**
     * The old layer is dropped first even when stopped, so a stopped overlay leaves nothing on the
     * map.
     */
    private void redraw() {
        removeOverlay();
        if (!enabled || mapView == null) {
            return;
        }

        long now = System.currentTimeMillis() / 1000;
        List<AvoidZone> toDraw = new ArrayList<>();

        // The selected zone is added last so it is drawn on top
        AvoidZone selectedZone = null;
        for (AvoidZone zone : avoidsStore.getActiveItems()) {
            if (zone.id.equals(selectedId)) {
                selectedZone = zone;
                continue;
            }
            if (showAll) {
                toDraw.add(zone);
            }
        }
        if (selectedZone != null) {
            toDraw.add(selectedZone);
        }

        // The map is still refreshed so the layer just removed leaves the screen.
        if (toDraw.isEmpty()) {
            mapView.updateMap(true);
            return;
        }

        VectorLayer layer = new VectorLayer(mapView);
        for (AvoidZone zone : toDraw) {
            boolean selected = zone == selectedZone;
            boolean expired = zone.isExpired(now);
            // A zone that fails to convert or style is logged and skipped; the others still draw.
            try {
                if ("road".equals(zone.kind)) {
                    // Roads draw twice on the same line: a wider casing below and a narrower
                    // stippled stroke on top, in that order.
                    List<GeoPoint> line = toLatLngs(zone.lats, zone.lngs);
                    layer.add(new LineDrawable(line, roadOuterStyle(selected, expired)));
                    layer.add(new LineDrawable(line, roadInnerStyle(selected, expired)));
                } else {
                    double[][] poly;
                    if ("circle".equals(zone.kind)) {
                        // 48 vertices here against the 24 the route check uses, for a smoother
                        // outline on screen.
                        poly = AvoidGeometry.circlePolygon(
                                zone.lats[0], zone.lngs[0], zone.radiusM, 48);
                    } else {
                        poly = new double[][]{zone.lats, zone.lngs};
                    }
                    layer.add(new PolygonDrawable(
                            toLatLngs(poly[0], poly[1]),
                            areaStyle(zone.isBlock(), selected, expired)));
                }
            } catch (Exception e) {
                Log.w("MyAvoidsOverlay", "Failed to draw avoid " + zone.id + ": " + e.getMessage());
            }
        }
        // The layer is updated before joining the map and is recorded so the next redraw or stop
        // can remove it; onUpdated runs only when a layer was added.
        layer.update();
        mapView.layers().add(layer);
        overlay = layer;
        if (onUpdated != null) {
            onUpdated.run();
        }
        mapView.updateMap(true);
    }

    /**
     * The field is cleared before removal, so a second call finds nothing to remove.
     */
    public final void removeOverlay() {
        VectorLayer old = overlay;
        overlay = null;
        if (old != null && mapView != null) {
            mapView.layers().remove(old);
        }
    }

    /**
     * Pairs lats[i] with lons[i]; lons must be at least as long as lats.
     */
    public static List<GeoPoint> toLatLngs(double[] lats, double[] lons) {
        List<GeoPoint> out = new ArrayList<>(lats.length);
        for (int i = 0; i < lats.length; i++) {
            out.add(new GeoPoint(lats[i], lons[i]));
        }
        return out;
    }

    /**
     * Neither expired nor selected takes the first colour, anything else the second. Fill alpha is
     * 0.4 when selected, 0.28 or 0.16 for an expired block or avoid, otherwise 0.1. Example: an
     * unselected block at scale 2 gets stroke width 2.2 * 2 = 4.4.
     */
    public final Style areaStyle(boolean block, boolean selected, boolean expired) {
        int hullColor = (!expired && !selected) ? 0xFF9AA3B2 : 0xFFEF4444;
        float fill = 0.1f;
        if (selected) {
            fill = 0.4f;
        } else if (expired) {
            fill = block ? 0.28f : 0.16f;
        }
        float hullWidth = selected ? 3.0f : (block ? 2.2f : 1.4f);
        return Style.builder()
                .fillAlpha(fill)
                .fillColor(hullColor)
                .strokeColor(hullColor)
                .strokeWidth(hullWidth * scale)
                .fixed(true)
                .build();
    }

    /**
     * Casing is 7.5 or 6 units wide before scaling, with the more opaque colour when expired or
     * selected, and round caps.
     */
    public final Style roadOuterStyle(boolean selected, boolean expired) {
        return Style.builder()
                .strokeWidth((selected ? 7.5f : 6.0f) * scale)
                .strokeColor((!expired && !selected) ? 0x401F0707 : 0x8C1F0707)
                .fixed(true)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    /**
     * Same two-colour rule as areas, at 5 or 3.5 units, narrower than the casing so the casing
     * shows along both edges.
     */
    public final Style roadInnerStyle(boolean selected, boolean expired) {
        int color = (!expired && !selected) ? 0xFF9AA3B2 : 0xFFEF4444;
        return Style.builder()
                .strokeWidth((selected ? 5.0f : 3.5f) * scale)
                .strokeColor(color)
                .stipple(20)
                .stippleColor(0)
                .stippleWidth(0.6f)
                .fixed(true)
                .randomOffset(false)
                .cap(Paint.Cap.BUTT)
                .build();
    }

    /**
     * Reads overlay once and returns an empty list when nothing is drawn, else a one-element list
     * with the current layer.
     */
    public List getOverlays() {
        VectorLayer current = overlay;
        return current == null ? Collections.emptyList() : Collections.singletonList(current);
    }
}
