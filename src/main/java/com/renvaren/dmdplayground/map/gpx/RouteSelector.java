package com.renvaren.dmdplayground.map.gpx;

/**
 * Small pure policy helpers.
 */
public abstract class RouteSelector {

    /**
     * Returns 2 when hasPassed is set, 1 when pointVertexCount exceeds 2, else 0.
     */
    public static int levelFor(int pointVertexCount, boolean hasPassed) {
        if (hasPassed) return 2;
        if (pointVertexCount > 2) return 1;
        return 0;
    }

    /**
     * Returns the list index the renderer marker should highlight, or -1.
     */
    public static int selectIndex(boolean enabled, String selectedId, String mapMatchId,
                                  int mapMatchIndex, int markerCount, int source) {
        if (!enabled || mapMatchId == null) {
            return -1;
        }
        if (mapMatchId.equals(selectedId)) {
            return -1;
        }
        if (markerCount <= 0) {
            return -1;
        }
        // An out-of-range mapMatchIndex falls back to the first marker.
        int index = mapMatchIndex;
        if (index < 0 || index >= markerCount) {
            index = 0;
        }
        // The check comes after clamping, yet any source below 2 still always yields -1.
        if (source < 2) {
            return -1;
        }
        return index;
    }

}
