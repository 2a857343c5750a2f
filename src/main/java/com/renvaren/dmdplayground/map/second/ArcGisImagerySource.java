/*
 * Supplies satellite imagery tiles from the public ArcGIS World Imagery service to a mapsforge
 * online tile layer, over HTTPS on port 443, for zoom levels 2 to 19, with at most 4 requests in
 * parallel. getTileUrl builds each tile address directly from tilePath, which orders the path as
 * zoom, then row, then column.
 */
package com.renvaren.dmdplayground.map.second;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

import java.net.MalformedURLException;
import java.net.URL;


public final class ArcGisImagerySource extends OnlineTileSource {

    public ArcGisImagerySource() {
        super(new String[]{"server.arcgisonline.com"}, 443);
        setName("esri-world-imagery");
        setProtocol("https");
        setBaseUrl("/ArcGIS/rest/services/World_Imagery/MapServer/tile/");
        setExtension("");
        setZoomLevelMin((byte) 2);
        setZoomLevelMax((byte) 19);
        setParallelRequestsLimit(4);
        setUserAgent("DMDPlayGround/1.0");
        setTimeoutConnect(10_000);
        setTimeoutRead(15_000);
    }

    /**
     * Puts the row before the column: zoom 5, x 17 and y 11 give ".../tile/5/11/17".
     */
    public static String tilePath(int zoomLevel, int tileX, int tileY) {
        return "/ArcGIS/rest/services/World_Imagery/MapServer/tile/"
                + zoomLevel + "/" + tileY + "/" + tileX;
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        return new URL("https", "server.arcgisonline.com", 443, tilePath(tile.zoomLevel, tile.tileX, tile.tileY));
    }
}
