/*
 * Marker layer that stops item selection from failing on an empty list or an out-of-range index.
 */
package com.renvaren.dmd2launcher.Map.utils;

import java.util.List;

import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public class SafeItemizedLayer extends ItemizedLayer {
    public SafeItemizedLayer(Map map, List<MarkerInterface> list, MarkerSymbol markerSymbol, ItemizedLayer.OnItemGestureListener<MarkerInterface> markerInterfaceOnItemGestureListener) {
        super(map, list, markerSymbol, markerInterfaceOnItemGestureListener);
    }

    public SafeItemizedLayer(Map map, MarkerSymbol markerSymbol) {
        super(map, markerSymbol);
    }

    /**
     * Returns false, so no item is activated, when the inherited mItemList is null or empty, and
     * also when the superclass throws IndexOutOfBoundsException while selecting.
     */
    @Override
    protected boolean activateSelectedItems(MotionEvent event, ActiveItem task) {
        if (mItemList == null || mItemList.isEmpty()) {
            return false;
        }

        try {
            return super.activateSelectedItems(event, task);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }
}
