/*
 * Tile layer that draws a TileDataSource through a TileRenderer whose alpha is the clamped opacity
 * times a fade factor. Constructors chain down to priority 40 and the source's own alpha, copy the
 * source's zoom bounds, and start loaders. Position and clear map events recompute the fade.
 */
package unnamed;

public class OpacityLayer extends BaseTileLayer {

    public final org.oscim.renderer.bucket.l.b bucketHolder;
    public float opacity;

    public OpacityLayer(MapView map, TileDataSource layer) {
        this(map, layer, 40);
    }

    public OpacityLayer(MapView map, TileDataSource layer, int priority) {
        this(map, layer, priority, layer.getAlpha());
    }

    public OpacityLayer(MapView map, TileDataSource layer, int priority, float opacity) {
        super(map, new TileManager(map, priority), new TileRenderer());
        tileManager.setZoomLevel(layer.getZoomMin(), layer.getZoomMax());
        bucketHolder = (new org.oscim.renderer.bucket.l.b(20) {
        });
        // Opacity starts at 1 and is replaced by setOpacity below. tileSource is assigned before
        // updateOpacity, which reads its fade steps.
        this.opacity = 1.0F;

        tileSource = layer;
        setOpacity(opacity, false);
        initLoaders(getLoaderCount());
        updateOpacity(map.getPosition());
    }

    @Override
    public TileLoader createRenderer() {
        return new SourceTileLoader(this, tileSource);
    }

    public void setOpacity(float opacity, boolean update) {
        // Values are clamped to 0..1, so 1.5 becomes 1. Passing update as true also asks the map
        // to redraw.
        this.opacity = MathUtils.clamp(opacity, 0.0F, 1.0F);
        tileRenderer().setAlpha(this.opacity);
        if (update) {
            map().updateMap(true);
        }
    }


    public final void updateOpacity(Bounds bounds) {
        LayerBucket[] b = tileSource.getFadeSteps();
        // Without fade steps, the renderer alpha stays as setOpacity left it. An empty array sets
        // the alpha to exactly the opacity.
        if (b == null) {
            return;
        }
        float f = 1.0F;

        if (b.length > 0) {
            LayerBucket first = b[0];
            double cameraPos = bounds.scale;
            // throws a NullPointerException
            throw null;
        }

        f = MathUtils.clamp(f, 0.0F, 1.0F);
        tileRenderer().setAlpha(f * opacity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        bucketHolder.a();
    }

    @Override
    public void onMapEvent(MapEvent event, Bounds bounds) {
        super.onMapEvent(event, bounds);
        if (event != MapView.POSITION_EVENT && event != MapView.CLEAR_EVENT) {
            return;
        }
        updateOpacity(bounds);
    }

    public static abstract class LayerBucket {

    }
}
