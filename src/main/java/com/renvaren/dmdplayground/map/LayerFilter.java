package com.renvaren.dmdplayground.map;

import unnamed.g41;
import unnamed.lt0;
import unnamed.sc0;
import unnamed.uc0;
import unnamed.xy0;

public final class LayerFilter extends lt0 implements uc0 {
    public LayerFilter(xy0 mapView) {
        super(mapView);
    }

    @Override
    public boolean a(sc0 marker, g41 item) {
        // Only the four listed marker kinds pass, and only while enabled; the item is not
        // consulted.
        return isEnabled()
                && (marker == sc0.c || marker == sc0.b || marker == sc0.d || marker == sc0.e);
    }
}
