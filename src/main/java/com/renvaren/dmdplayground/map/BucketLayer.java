package com.renvaren.dmdplayground.map;

import org.oscim.renderer.bucket.BitmapBucket;
import org.oscim.renderer.bucket.RenderBuckets;

import unnamed.BitmapTileProcessor;
import unnamed.MapView;
import unnamed.OpacityLayer;
import unnamed.Tile;
import unnamed.TileBitmap;
import unnamed.TileProcessor;
import unnamed.TileSource;

/**
 * Bitmap tile layer whose renderer wraps each tile bitmap in a single bitmap bucket.
 */
public class BucketLayer extends OpacityLayer {

    public BucketLayer(MapView mapView, TileSource tileSource) {
        super(mapView, tileSource);
    }

    @Override
    public TileProcessor createRenderer() {
        return new BucketLayer.BucketRenderer(this, tileSource);
    }

    public static class BucketRenderer extends BitmapTileProcessor {

        public BucketRenderer(OpacityLayer layer, TileSource tileSource) {
            super(layer, tileSource);
        }

        @Override
        public void onTileBitmap(TileBitmap bitmap) {
            // If the tile is gone, canceled or not in state 2, the bitmap is recycled here, since
            // nothing else takes it.
            if (tile == null || isCanceled() || !tile.isState(2)) {
                bitmap.recycle();
                return;
            }

            BitmapBucket bucket = new BitmapBucket(false);
            int stride = Tile.size;
            // The bitmap is set as a square of Tile.size.
            bucket.setBitmap(bitmap, stride, stride);

            RenderBuckets layers = new RenderBuckets();
            layers.set(bucket);
            tile.buckets = layers;
        }
    }
}
