package com.renvaren.dmdplayground.map.community;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import unnamed.Bounds;
import unnamed.MapLayer;
import unnamed.MapView;
import unnamed.StreamThemeFile;
import unnamed.ThemeLoader;
import unnamed.TileData;
import unnamed.VectorTileLayer;
import unnamed.XmlRenderTheme;

/**
 * One layer that draws every community way, driven by a runtime-built render theme.
 *
 * {@link CommunityTileSource} gets the filter; each call to {@link #update} builds
 * a fresh theme and feeds it to the layer.
 */
public final class CommunityWaysLayer {

    private static final String TAG = "CommunityWaysLayer";

    public final MapView map;
    public final CommunityTileSource settings;
    public final VectorTileLayer layer;
    public XmlRenderTheme theme;

    public CommunityWaysLayer(MapView map, TileData.Source source, CommunityFilter filter,
                              float opacity, boolean ownActive) {
        this.map = map;
        settings = CommunityTileSource.builder().source(source).build();
        settings.setStyle(filter);
        // Min zoom 5 matches the start of the lowest zoom class in RenderThemeBuilder.zoomRanges,
        // so nothing is requested below the generated rules.
        layer = new VectorTileLayer(map, 5, map.getViewport().getMaxZoom());
        layer.setTileSource(settings);
        applyTheme(filter, opacity, ownActive);
    }

    public MapLayer getLayer() {
        return layer;
    }

    public void update(CommunityFilter filter, float opacity, boolean ownActive) {
        // The tile source takes the new filter first, then the theme is rebuilt, then cached tiles
        // are dropped so none keep the old styling.
        settings.setStyle(filter);
        applyTheme(filter, opacity, ownActive);
        refresh();
    }

    public void refresh() {
        // Clears cached tiles so every visible tile is loaded again under the current filter and
        // theme.
        layer.getTileManager().clear();
        Bounds bounds = new Bounds();
        map.getBounds(bounds);
        layer.onMapEvent(MapView.UPDATE_EVENT, bounds);
        map.updateMap(true);
    }

    public void detach() {
        // A failing onDetach is only logged, so the layer still leaves the map's list and its
        // theme is still disposed.
        try {
            layer.onDetach();
        } catch (Throwable t) {
            Log.w(TAG, "onDetach failed: " + t.getMessage());
        }
        map.getLayers().remove(layer);
        if (theme != null) {
            theme.dispose();
            theme = null;
        }
    }

    public final void applyTheme(CommunityFilter filter, float opacity, boolean ownActive) {
        String xml = RenderThemeBuilder.buildTheme(filter, opacity, ownActive);
        XmlRenderTheme next;
        try {
            next = ThemeLoader.load(new StreamThemeFile("", new ByteArrayInputStream(
                    xml.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            Log.e(TAG, "theme failed to load, keeping the previous one", e);
            // The layer and the theme field both stay on the previous theme, and update still
            // refreshes.
            return;
        }
        layer.setTheme(next);
        // Background colour 0 is set to go with the theme's #00000000 map-background.
        layer.getRenderer().setBackgroundColor(0);
        // The old theme is disposed only after the layer holds the new one, so the layer never
        // points at a disposed theme.
        if (theme != null) theme.dispose();
        theme = next;
    }
}
