package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.List;

import unnamed.ItemLayer;
import unnamed.MapLayer;
import unnamed.MapView;
import unnamed.MarkerSymbol;

public class MarkerLayer extends ItemLayer {

	public MarkerLayer(final MapView map, final List items, final MarkerSymbol defaultSymbol, final ItemLayer.ItemListener listener) {
		// Each item is backed by one MarkerItem using the shared default symbol.
		super(map, items, p -> new MarkerItem(p, defaultSymbol), listener);
	}

	public MarkerLayer(final MapView map, final MarkerSymbol defaultSymbol) {
		this(map, new ArrayList<>(), defaultSymbol, null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Runs on detach and when the enable handler is cleared, so buckets and atlas layers are
		// released.
		releaseItem();
	}

	public final void releaseItem() {
		if (this.a instanceof MarkerItem)
			((MarkerItem) this.a).reset();
	}

	@Override
	public void setEnableHandler(final MapLayer.EnableHandler handler) {
		super.setEnableHandler(handler);
		if (handler == null) {
			releaseItem();
		}
	}

}
