/*
 * Wraps one VectorTileLayer that loads community tiles through a CommunityTileSource and draws
 * them with a theme that RenderThemeBuilder builds as XML. The constructor and update both push
 * the filter to the tile source and then swap in a new theme. update also refreshes, so tiles are
 * reloaded under the new filter. This class owns the current theme and disposes it when it is
 * replaced or on detach.
 */
package com.renvaren.dmdplayground.map.community;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.StreamRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.source.HttpEngine;

/**
 * One layer that draws every community way, driven by a runtime-built render theme.
 *
 * {@link CommunityTileSource} gets the filter; each call to {@link #update} builds
 * a fresh theme and feeds it to the layer.
 */
public final class CommunityWaysLayer {

    private static final String TAG = "CommunityWaysLayer";

    public final Map map;
    public final CommunityTileSource settings;
    public final VectorTileLayer layer;
    public IRenderTheme theme;

    public CommunityWaysLayer(Map map, HttpEngine.Factory source, CommunityFilter filter,
                              float opacity, boolean ownActive) {
        this.map = map;
        settings = CommunityTileSource.builder().httpFactory(source).build();
        settings.setStyle(filter);
        layer = new VectorTileLayer(map, settings);
        // Tiles load from zoom 5, the lowest zoom-min in RenderThemeBuilder, up to the viewport
        // maximum.
        layer.getManager().setZoomLevel(5, map.viewport().getMaxZoomLevel());
        applyTheme(filter, opacity, ownActive);
    }

    public Layer getLayer() {
        return layer;
    }

    public void update(CommunityFilter filter, float opacity, boolean ownActive) {
        // The tile source must get the filter before refresh reloads tiles, or the new tiles would
        // be built with the old filter.
        settings.setStyle(filter);
        applyTheme(filter, opacity, ownActive);
        refresh();
    }

    public void refresh() {
        // Reinitialises the tile manager, then sends an update event with the current position so
        // the layer requests tiles for the visible area, and finally forces a redraw.
        layer.getManager().init();
        MapPosition bounds = new MapPosition();
        map.getMapPosition(bounds);
        layer.onMapEvent(Map.UPDATE_EVENT, bounds);
        map.updateMap(true);
    }

    public void detach() {
        try {
            // A failure here is only logged, so removing the layer and disposing the theme still
            // run.
            layer.onDetach();
        } catch (Throwable t) {
            Log.w(TAG, "onDetach failed: " + t.getMessage());
        }
        map.layers().remove(layer);
        if (theme != null) {
            theme.dispose();
            theme = null;
        }
    }

    public final void applyTheme(CommunityFilter filter, float opacity, boolean ownActive) {
        String xml = RenderThemeBuilder.buildTheme(filter, opacity, ownActive);
        IRenderTheme next;
        try {
            next = ThemeLoader.load(new StreamRenderTheme("", new ByteArrayInputStream(
                    xml.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            // The layer keeps drawing with its previous theme, which is still held in theme.
            Log.e(TAG, "theme failed to load, keeping the previous one", e);
            return;
        }
        layer.setTheme(next);
        layer.tileRenderer().setOverdrawColor(0);
        // The old theme is disposed only after the layer has switched to the new one.
        if (theme != null) theme.dispose();
        theme = next;
    }
}
