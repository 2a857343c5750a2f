/*
 * Stand-in for the offline routing engine's polygon no-go area (engine that no package registry serves). Vertices are
 * in the engine's fixed-point coordinates; computeBounds sets the node to the vertices' centre and the radius (metres)
 * to the farthest vertex.
 */
package com.renvaren.dmdplayground.map.router.core;

import com.renvaren.dmd2launcher.Map.Router.core.OsmNodeNamed;

import java.util.ArrayList;
import java.util.List;

public class PolygonNoGoArea extends OsmNodeNamed {
    public final boolean isClosed;
    public final List<int[]> vertices = new ArrayList<>();

    public PolygonNoGoArea(boolean isClosed) {
        this.isClosed = isClosed;
        this.isNogo = true;
    }

    public void addVertex(int ilon, int ilat) {
        vertices.add(new int[] {ilon, ilat});
    }

    public void computeBounds() {
        if (vertices.isEmpty()) {
            return;
        }
        long lon = 0;
        long lat = 0;
        for (int[] v : vertices) {
            lon += v[0];
            lat += v[1];
        }
        ilon = (int) (lon / vertices.size());
        ilat = (int) (lat / vertices.size());
        double metresPerMicroDegree = 0.111319;
        double cos = Math.cos(Math.toRadians(getLatitude()));
        for (int[] v : vertices) {
            double dx = (v[0] - ilon) * metresPerMicroDegree * cos;
            double dy = (v[1] - ilat) * metresPerMicroDegree;
            radius = Math.max(radius, Math.sqrt(dx * dx + dy * dy));
        }
    }
}
