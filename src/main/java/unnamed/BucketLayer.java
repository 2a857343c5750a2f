/*
 * Turns the features of one tile into render buckets. loadTile reads the owner's theme, sets a
 * line-width scale and a new bucketSet, then queries the tile source with this object as the
 * callback. process matches each feature against the theme, and the StyleRule callbacks add it to
 * buckets at levels shifted by layerOffset. currentItem, layerOffset and outlineBucket hold one
 * feature's state, so a feature is dispatched fully before the next; completed prepares the
 * buckets and clears that state.
 */
package unnamed;

import java.util.logging.Logger;

public abstract class BucketLayer extends TileLoaderBase implements StyleRule.Callback {
    public static final Logger LOG = Logger.getLogger(BucketLayer.class.getName());
    // always put areas into the mesh bucket
    public static boolean fastPath = false;
    public final VectorLayer owner;
    public Layer tileSource;
    /**
     * Recomputed per tile in loadTile; fixed-width lines use 1 instead.
     */
    public float scale = 1;
    public MapFeature currentItem;
    /**
     * Last plain line bucket of the current feature, which an outline style joins; null means
     * there is no outline target.
     */
    public org.oscim.renderer.bucket.f outlineBucket;
    public int layerOffset;
    public Theme theme;
    public org.oscim.renderer.bucket.j bucketSet;

    public BucketLayer(VectorLayer owner) {
        super(owner.map());
        this.owner = owner;
    }

    /**
     * Keeps the value in 0..10: negatives give 0, and 11 or more gives 10.
     */
    public static int clampZoom(int value) {
        if (value < 0)
            return 0;

        if (value >= 11)
            return 10;

        return value;
    }

    public abstract Tags resolveStyle(Tags style);

    public void attachAll(StyleRule[] list) {
        if (list != null)
            for (StyleRule l : list)
                l.renderNode(this);
    }

    public void detachAll(StyleRule[] list) {
        if (list != null)
            for (StyleRule l : list)
                l.renderWay(this);
    }

    public void setTileSource(Layer tileSource) {
        // Releases the old source before replacing it.
        dispose();

        this.tileSource = tileSource;

    }

    @Override
    public void renderSymbol(SymbolStyle way) {
        owner.renderStyle(tile, bucketSet, currentItem, way, 0);

    }

    @Override
    public void renderArea(AreaStyle way, int level) {
        if (tile.zoomLevel < way.minZoom)
            return;

        // Shifts the theme level into the band of the feature's layer, which process sets.
        level += layerOffset;

        owner.renderStyle(tile, bucketSet, currentItem, way, level);

        boolean extrude = currentItem.tags.contains(ExtrudeTags.FIRST)
                || currentItem.tags.contains(ExtrudeTags.SECOND)
                || currentItem.tags.contains(ExtrudeTags.THIRD)
                || currentItem.tags.contains(ExtrudeTags.FOURTH)
                || currentItem.tags.contains(ExtrudeTags.FIFTH);

        // Uses the mesh-style bucket when fastPath is set, the style asks for a mesh or any of the
        // five extrude tags is present; otherwise uses the other area bucket, which is fed the
        // points and index.
        if (fastPath || way.useMesh || extrude) {
            org.oscim.renderer.bucket.h b = bucketSet.k(level);
            b.a = way;
            b.a(currentItem);
        } else {
            org.oscim.renderer.bucket.i b = bucketSet.l(level);
            b.a_4 = way;
            b.a(currentItem.points, currentItem.index);
        }
    }

    @Override
    public void renderExtrusion(ExtrusionStyle way, int level) {
        owner.renderStyle(tile, bucketSet, currentItem, way, level);

    }

    @Override
    public void renderLine(LineStyle style, int layer) {
        int numLayer = layer + layerOffset;
        // An outline needs a plain line drawn earlier for this feature; without one it is logged
        // and skipped.
        if (style.outline && outlineBucket == null) {
            LOG.fine("missing line for outline! " + currentItem.tags
                    + " lvl:" + layer + " layer:" + currentItem.layer);
            return;
        }
        // Patterned or textured lines get their own bucket and never become an outline target.
        if (style.pattern != 0 || style.texture != null) {
            org.oscim.renderer.bucket.g b = bucketSet.j(numLayer);
            // Only the first style that reaches this level sets the bucket up; later ones just add
            // geometry.
            if (b.b == null) {
                b.b = style;
                b.c = (!style.fixedWidth ? scale : 1);
                b.h(-16, TileGrid.SIZE + 16);
            }
            b.a(currentItem);
            return;
        }

        org.oscim.renderer.bucket.f b = bucketSet.i(numLayer);
        if (b.b == null) {
            b.b = style;
            b.c = (!style.fixedWidth ? scale : 1);
            b.h(-16, TileGrid.SIZE + 16);
        }

        if (style.outline) {
            b.e(outlineBucket);
        } else {

            b.a(currentItem);
            outlineBucket = b;
        }
    }

    @Override
    public void completed(LoadResult state) {
        owner.tileCompleted(tile, state == LoadResult.SUCCESS);
        if (bucketSet != null)
            bucketSet.prepare();

        clearCurrent();

        super.completed(state);
    }

    @Override
    public void renderText(TextStyle render) {
        owner.renderStyle(tile, bucketSet, currentItem, render, 0);
    }

    @Override
    public void process(MapFeature data) {
        if (isCanceled())
            return;

        // Stops when the tile lacks the checked state or when the owner consumes the feature.
        if (!tile.hasState(2) || owner.handleElement(tile, bucketSet, data))
            return;

        Tags style = resolveStyle(data.tags);
        if (style == null)
            return;

        currentItem = data;

        if (data.type == Geometry.Type.POINT) {
            attachAll(theme.matchElement(data.type, style, tile.zoomLevel));
        } else {
            int layerNumber = clampZoom(data.layer);
            // For example, layer 3 with 4 theme levels and layerFactor 0 gives an offset of 3 * 4
            // * 1 = 12.
            layerOffset = layerNumber * theme.getLevels() * (data.layerFactor <= 0 ? 1 : data.layerFactor);

            detachAll(theme.matchElement(data.type, style, tile.zoomLevel));
        }
        clearCurrent();
    }

    @Override
    public void renderMesh(MeshStyle mesh, int level) {
        level = level + layerOffset;

        org.oscim.renderer.bucket.b mb = bucketSet.h(level);
        mb.a = mesh;

        mb.a(currentItem);
    }

    @Override
    public void cancel() {
        if (tileSource != null)
            tileSource.cancel();
    }

    @Override
    public void dispose() {
        if (tileSource != null)
            tileSource.dispose();

    }

    @Override
    public boolean loadTile(Tile tile) {
        if (tileSource == null) {
            LOG.severe("no tile source is set");
            return false;
        }

        // Read again for each tile, so a theme change applies from the next load.
        theme = owner.getTheme();

        if (theme == null) {
            LOG.severe("no theme is set");
            return false;
        }

        double lat = MapMath.toLatitude(tile.y);

        // widen lines with zoom, narrower towards the equator
        scale = (float) Math.pow(1.4, tile.zoomLevel - 12);

        // For example, zoom 10 gives about 0.51, which is raised to 1.
        if (scale < 1)
            scale = 1;

        // The factor runs from 0.4 at the equator to 1 at the poles; zoom 14 at 30 degrees gives
        // 1.96 * 0.7 = 1.372.
        scale *= ((0.4f + 0.6f * (float) Math.sin(Math.abs(lat) * 0.017453292519943295)));

        // Stored on the tile and shared by every callback during the query.
        tile.data = bucketSet = new org.oscim.renderer.bucket.j();

        try {
            tileSource.query(tile, this);
        } catch (NullPointerException e) {
            LOG.fine("NPE " + tile + " " + e);
            e.printStackTrace();
        } catch (Throwable e) {
            LOG.fine(tile + " " + e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void clearCurrent() {
        outlineBucket = null;
        currentItem = null;
    }

    public static class NamedStyle {
        public String name;
        public Tag style;

        public NamedStyle(String name) {
            this.name = name;
            this.style = new Tag(name, null);
        }
    }

}
