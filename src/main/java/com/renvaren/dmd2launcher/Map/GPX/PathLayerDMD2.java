package com.renvaren.dmd2launcher.Map.GPX;

import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

import java.util.ArrayList;

/**
 * The recorder's track line: VTM's vector path layer that also hands out its style and redraws
 * after its point list was edited in place (getPoints() is the live list).
 */
public class PathLayerDMD2 extends PathLayer {

    public PathLayerDMD2(Map map, Style style) {
        super(map, style);
    }

    public Style getStyle() {
        return mStyle;
    }

    /** Redraws the line from the current point list. */
    public void updatePoints() {
        setPoints(new ArrayList<>(mPoints));
    }
}
