/*
 * A bitmap tile layer whose loader wraps each loaded tile bitmap in a single BitmapBucket and
 * stores it as the tile's render data. createLoader is the layer's factory hook, so every loader
 * the layer builds is a BucketRenderer.
 */
package com.renvaren.dmdplayground.map;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileLoader;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLoader;
import org.oscim.map.Map;
import org.oscim.renderer.bucket.BitmapBucket;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.tiling.TileSource;

public class BucketLayer extends BitmapTileLayer {

    public BucketLayer(Map mapView, TileSource tileSource) {
        super(mapView, tileSource);
    }

    @Override
    protected TileLoader createLoader() {
        return new BucketLayer.BucketRenderer(this, mTileSource);
    }

    public static class BucketRenderer extends BitmapTileLoader {

        public BucketRenderer(BitmapTileLayer layer, TileSource tileSource) {
            super(layer, tileSource);
        }

        @Override
        public void setTileImage(Bitmap bitmap) {
            // If the tile is gone, canceled or not LOADING, the bitmap is recycled here, since
            // nothing else takes it.
            if (mTile == null || isCanceled() || !mTile.state(MapTile.State.LOADING)) {
                bitmap.recycle();
                return;
            }

            // A new bucket set is built for each tile, so the assignment below replaces whatever
            // data the tile held before.
            BitmapBucket bucket = new BitmapBucket(false);
            int stride = Tile.SIZE;
            // The bitmap is set as a square of Tile.SIZE.
            bucket.setBitmap(bitmap, stride, stride);

            RenderBuckets layers = new RenderBuckets();
            layers.set(bucket);
            // This runs only while the tile is still LOADING, which the guard above ensures.
            mTile.data = layers;
        }
    }
}
