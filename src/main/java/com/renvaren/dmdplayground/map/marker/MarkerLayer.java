/*
 * Sets up an itemized marker layer whose renderer is a MarkerItem made through the constructor's
 * factory. When the layer is detached or its enable handler is set to null, the renderer's buckets
 * and texture pool are released.
 */
package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.List;

import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public class MarkerLayer extends ItemizedLayer {

	public MarkerLayer(final Map map, final List items, final MarkerSymbol defaultSymbol, final ItemizedLayer.OnItemGestureListener listener) {
		// The renderer is built by this factory, so mMarkerRenderer is normally a MarkerItem.
		super(map, items, p -> new MarkerItem(p, defaultSymbol), listener);
	}

	public MarkerLayer(final Map map, final MarkerSymbol defaultSymbol) {
		this(map, new ArrayList<>(), defaultSymbol, null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		releaseItem();
	}

	public final void releaseItem() {
		// The type check skips the reset for any renderer that is not a MarkerItem.
		if (mMarkerRenderer instanceof MarkerItem)
			((MarkerItem) mMarkerRenderer).reset();
	}

	@Override
	public void setEnableHandler(final Layer.EnableHandler handler) {
		super.setEnableHandler(handler);
		// A null handler releases the cached textures, just as detaching does.
		if (handler == null) {
			releaseItem();
		}
	}

}
