package com.renvaren.dmd2launcher.Map;

import org.oscim.layers.PathLayer;
import org.oscim.map.Map;
import org.oscim.theme.styles.LineStyle;

/**
 * Path layer whose tap test reports no hit instead of throwing when a background thread changes
 * the path while the test walks it.
 */
public class SafePathLayer extends PathLayer {

    public SafePathLayer(Map map, LineStyle style) {
        super(map, style);
    }

    @Override
    public synchronized boolean contains(float x, float y) {
        try {
            return super.contains(x, y);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return false;
        }
    }
}
