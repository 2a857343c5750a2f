package com.renvaren.dmdplayground.map.marker;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.Tile;
import org.oscim.layers.marker.InternalItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.atlas.TextureRegion;
import org.oscim.renderer.bucket.SymbolBucket;
import org.oscim.renderer.bucket.SymbolItem;
import org.oscim.utils.geom.GeometryUtils;

/**
 * Marker renderer that packs bitmap markers into shared atlas pages, so
 * markers are drawn from a few page textures instead of one texture per
 * bitmap.
 *
 * <p>Every marker of one bitmap shares a single region of its atlas page, so
 * the regular {@code TextureItem}/symbol path is used and each
 * {@code SymbolItem} simply points at that region. Bitmaps that get no atlas
 * region are drawn individually through a separate bucket, capped at
 * {@link #MAX_LOOSE_PER_FRAME} per update.</p>
 */
public class AtlasMarkerRenderer extends MarkerRenderer {

    /**
     * Per-update cap on the fallback &quot;loose&quot; path used for
     * bitmaps that have no atlas region. Each one is drawn as its own
     * texture.
     */
    static final int MAX_LOOSE_PER_FRAME = 96;

    private final MarkerBucketPool atlas = new MarkerBucketPool();
    private final SymbolBucket bitmapBucket = new SymbolBucket();

    public AtlasMarkerRenderer(MarkerLayer markerLayer, MarkerSymbol defaultMarker) {
        super(markerLayer, defaultMarker);
    }

    @Override
    public synchronized void update(GLViewport v) {
        // This skips the whole rebuild when the viewport has not moved and no item change was
        // flagged.
        if (!v.changed() && !mUpdate)
            return;

        mUpdate = false;

        // === frustum cull ==================================================
        double x = v.pos.x;
        double y = v.pos.y;
        double scale = Tile.SIZE * v.pos.scale;
        mMarkerLayer.map().viewport().getMapExtents(mBox, Tile.SIZE / 2);
        // Half the world width in pixels at this scale. X offsets beyond it wrap by one full world
        // width so the nearest copy is drawn. For example, with Tile.SIZE * scale = 1024, flip is
        // 512 and x = 700 becomes -324.
        long flip = (long) (Tile.SIZE * v.pos.scale) >> 1;

        // This only clears and recompiles if something was drawn before, so an empty layer does no
        // work per frame.
        if (mItems == null) {
            if (buckets.get() != null) {
                buckets.clear();
                compile();
            }
            return;
        }

        double angle = Math.toRadians(v.pos.bearing);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        int numItems = 0;

        for (InternalItem it : mItems) {
            it.changes = false;
            it.x = (float) ((it.px - x) * scale);
            it.y = (float) ((it.py - y) * scale);

            if (it.x > flip)
                it.x -= flip << 1;
            else if (it.x < -flip)
                it.x += flip << 1;

            if (!GeometryUtils.pointInPoly(it.x, it.y, mBox, 8, 0)) {
                // A marker that just left the view keeps visible = true but gets changes = true;
                // the emit loop then hides it.
                if (it.visible)
                    it.changes = true;
                continue;
            }
            // This is the rotated screen y that sort() uses for drawing order.
            it.dy = (it.x * sin) + (it.y * cos);
            if (!it.visible)
                it.visible = true;
            numItems++;
        }

        buckets.clear();
        bitmapBucket.clear();
        if (numItems == 0) {
            compile();
            return;
        }

        // screen-space geometry has bearing baked in - flip for symbol layer
        mMapPosition.copy(v.pos);
        mMapPosition.bearing = -mMapPosition.bearing;

        // sort items into drawing order
        sort(mItems, 0, mItems.length);

        // === atlas build ===================================================
        atlas.beginFrame();
        // Every resident bitmap is touched before anything is added. That marks its page as used
        // in this pass, so add() cannot reclaim a page that other visible markers still need this
        // frame.
        boolean needsUpload = false;
        for (InternalItem it : mItems) {
            if (!it.visible || it.changes) continue;
            MarkerSymbol ms = symbolOf(it);
            if (ms.isBitmap() && !atlas.hasSymbol(ms.getBitmap()))
                needsUpload = true;
        }
        if (needsUpload) {
            for (InternalItem it : mItems) {
                if (!it.visible || it.changes) continue;
                MarkerSymbol ms = symbolOf(it);
                // The touch check is repeated because an earlier add() in this loop may already
                // have placed the same bitmap.
                if (ms.isBitmap() && !atlas.hasSymbol(ms.getBitmap()))
                    atlas.addSymbol(ms.getBitmap());
            }
        }
        // Dirty pages are uploaded here, before region() is queried, so new slots get a texture in
        // this same update.
        atlas.refreshLayers();

        // === emit symbols ==================================================
        int looseCount = 0;
        for (InternalItem it : mItems) {
            if (!it.visible) continue;
            // The marker left the view during this update, so it is hidden and gets no symbol.
            if (it.changes) {
                it.visible = false;
                continue;
            }
            MarkerSymbol ms = symbolOf(it);

            if (ms.isBitmap()) {
                Bitmap bmp = ms.getBitmap();
                TextureRegion region = atlas.getSymbolFor(bmp);
                // A null region means the bitmap got no slot because it is too large, or every
                // page was in use this pass, or its page has no texture.
                if (region != null) {
                    SymbolItem si = SymbolItem.pool.get();
                    si.set(it.x, it.y, region, ms.getRotation(), ms.isBillboard());
                    si.offset = ms.getHotspot();
                    mSymbolLayer.pushSymbol(si);
                } else if (looseCount < MAX_LOOSE_PER_FRAME) {
                    // beyond the cap, the marker is skipped for this update
                    SymbolItem si = SymbolItem.pool.get();
                    si.set(it.x, it.y, bmp, ms.getRotation(), ms.isBillboard());
                    si.offset = ms.getHotspot();
                    bitmapBucket.pushSymbol(si);
                    looseCount++;
                }
            } else {
                SymbolItem si = SymbolItem.pool.get();
                si.set(it.x, it.y, ms.getTextureRegion(),
                        ms.getRotation(), ms.isBillboard());
                si.offset = ms.getHotspot();
                mSymbolLayer.pushSymbol(si);
            }
        }
        // The loose bucket is chained after the symbol layer only when it holds something.
        mSymbolLayer.next = (looseCount > 0) ? bitmapBucket : null;

        buckets.set(mSymbolLayer);
        buckets.prepare();
        compile();
    }

    /** The item's own marker, or the default marker if it has none. */
    private MarkerSymbol symbolOf(InternalItem it) {
        MarkerSymbol ms = it.item.getMarker();
        return (ms != null) ? ms : mDefaultMarker;
    }

    public synchronized void release() {
        // Releases GPU-side resources; the next update() rebuilds whatever it
        // draws from scratch.
        buckets.clear();
        bitmapBucket.clear();
        mSymbolLayer.next = null;
        atlas.clearAll();
        // This forces the next update() to rebuild even if the viewport is unchanged.
        mUpdate = true;
    }

    /**
     * Number of atlas page textures currently allocated (at most
     * the pool's 4 shelves). Mainly useful for tuning and
     * diagnostics.
     */
    public synchronized int atlasPageCount() {
        return atlas.cache.getShelves().size();
    }
}
