package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.List;

import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

/**
 * {@link ItemizedLayer} that renders using the atlas-backed
 * {@link AtlasMarkerRenderer}.
 *
 * <p>The item API is inherited from {@link ItemizedLayer}, so existing marker
 * creation and interaction code keeps working. Only the renderer differs.</p>
 */
public class AtlasItemizedLayer extends ItemizedLayer {
    public AtlasItemizedLayer(Map map, MarkerSymbol defaultMarker) {
        this(map, new ArrayList<MarkerInterface>(), defaultMarker, null);
    }

    public AtlasItemizedLayer(Map map, List<MarkerInterface> items,
                              MarkerSymbol defaultMarker,
                              OnItemGestureListener<MarkerInterface> listener) {
        // The factory lambda captures defaultMarker, so every renderer this layer builds draws
        // through the atlas with the same fallback marker.
        super(map, items, layer -> new AtlasMarkerRenderer(layer, defaultMarker), listener);
    }

    @Override
    public void setEnableHandler(Layer.EnableHandler enabler) {
        // Removing the handler also drops the atlas GL resources.
        super.setEnableHandler(enabler);
        if (enabler == null) release();
    }

    @Override
    public void onDetach() {
        // release() comes after super so the atlas is dropped last.
        super.onDetach();
        release();
    }

    /** Number of atlas page textures currently resident. Diagnostics only. */
    public int atlasPageCount() {
        // An instanceof check on null is false, so this also returns 0 while no atlas renderer is
        // set.
        return mMarkerRenderer instanceof AtlasMarkerRenderer
                ? ((AtlasMarkerRenderer) mMarkerRenderer).atlasPageCount() : 0;
    }

    /** Dispose GL atlas textures; they rebuild on demand on the next update. */
    private void release() {
        // The same guard makes release a no-op for any other renderer type.
        if (mMarkerRenderer instanceof AtlasMarkerRenderer)
            ((AtlasMarkerRenderer) mMarkerRenderer).release();
    }
}
