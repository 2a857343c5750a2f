/*
 * Keeps marker bitmaps in a few shared images laid out by a MarkerAtlas, storing each shelf's
 * image, canvas and texture in the shelf's data slot. addSymbol places a bitmap and draws it into
 * its shelf, and refreshLayers wraps each changed shelf image in a new TextureItem. getSymbolFor
 * then hands out a TextureRegion for the bitmap's rectangle, cached on the slot. Within a frame
 * the calls run in order: beginFrame, then hasSymbol or addSymbol, then refreshLayers, then
 * getSymbolFor.
 */
package com.renvaren.dmdplayground.map.marker;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.renderer.atlas.TextureAtlas;
import org.oscim.renderer.atlas.TextureRegion;
import org.oscim.renderer.bucket.TextureItem;

/**
 * Packs marker bitmaps into shared atlas images so symbols can reuse their textures between frames.
 */
public final class MarkerBucketPool {

	/**
	 * The backing image of a shelf, the renderer drawing into it, and its optional texture layer.
	 */
	public static final class PoolEntry {
		public final Bitmap image;
		public final Canvas renderer;
		/**
		 * Null until refreshLayers first runs for this shelf; getSymbolFor returns null while it
		 * is unset.
		 */
		public TextureItem layer;

		public PoolEntry(final int size) {
			this.image = CanvasAdapter.newBitmap(size, size, 0x00000000);
			this.renderer = CanvasAdapter.newCanvas();
			this.renderer.setBitmap(image);
		}
	}

	/**
	 * The first shelf is 512 pixels if the bitmap fits, every later one is 1024, and at most four
	 * shelves exist with a 2-pixel border. A 600x40 bitmap needs 604 pixels, so even the first
	 * shelf is then 1024.
	 */
	public final MarkerAtlas cache = new MarkerAtlas(512, 1024, 4, 2);

	/**
	 * Creates the entry lazily at the shelf's width. Eviction resets the shelf but keeps its data,
	 * so the same image is reused.
	 */
	public static PoolEntry entryOf(final MarkerAtlas.Shelf shelf) {
		PoolEntry entry = (PoolEntry) shelf.data;
		if (entry == null) {
			entry = new PoolEntry(shelf.width);
			shelf.data = entry;
		}
		return entry;
	}

	/**
	 * Adds an image to the cache if it fits.
	 */
	public boolean addSymbol(final Bitmap bitmap) {
		// The Bitmap object itself is the atlas key; a bitmap too large for a 1024 shelf, or one
		// with no room even after eviction, gives null.
		final MarkerAtlas.AtlasSlot slot = cache.place(bitmap, bitmap.getWidth(), bitmap.getHeight());
		if (slot == null) {
			return false;
		}

		final MarkerAtlas.Shelf shelf = slot.shelf;
		final PoolEntry entry = entryOf(shelf);
		// A shelf emptied by reset or eviction still has old pixels, so the image is cleared once
		// before the first new draw.
		if (shelf.fresh) {
			entry.image.eraseColor(0x00000000);
			shelf.fresh = false;
		}
		final MarkerAtlas.AtlasRect rect = slot.rect;
		// allocate already marked the shelf dirty, so the next refreshLayers call rebuilds its
		// texture to include this drawing.
		entry.renderer.drawBitmap(bitmap, rect.x, rect.y);

		return true;
	}

	public void beginFrame() {
		cache.nextFrame();
	}

	/**
	 * Rebuilds layers for dirty shelves.
	 */
	public void refreshLayers() {
		// Disposes the previous texture before wrapping the current image, so each shelf holds one
		// live TextureItem at most.
		for (final MarkerAtlas.Shelf shelf : cache.getShelves()) {
			if (!shelf.dirty) {
				continue;
			}

			final PoolEntry entry = entryOf(shelf);
			if (entry.layer != null) {
				entry.layer.dispose();
			}

			entry.layer = new TextureItem(entry.image);
			shelf.dirty = false;
		}
	}

	/**
	 * Gets the cached symbol item for an image.
	 */
	public TextureRegion getSymbolFor(final Bitmap bitmap) {
		final MarkerAtlas.AtlasSlot slot = cache.get(bitmap);
		if (slot == null) {
			return null;
		}

		final PoolEntry entry = entryOf(slot.shelf);
		final TextureItem layer = entry.layer;
		if (layer == null) {
			return null;
		}

		TextureRegion symbolItem = (TextureRegion) slot.key;
		// A cached region is reused only if it was built on the current layer; after refreshLayers
		// replaces the layer, a new region is made.
		if (symbolItem != null && symbolItem.texture == layer) {
			return symbolItem;
		}

		final MarkerAtlas.AtlasRect rect = slot.rect;
		symbolItem = new TextureRegion(layer, new TextureAtlas.Rect(rect.x, rect.y, rect.width, rect.height));
		slot.key = symbolItem;
		return symbolItem;
	}

	public void clearAll() {
		for (final MarkerAtlas.Shelf shelf : cache.getShelves()) {
			final PoolEntry entry = (PoolEntry) shelf.data;
			if (entry != null && entry.layer != null) {
				entry.layer.dispose();
				entry.layer = null;
			}
		}
		cache.clear();
	}

	/**
	 * Also marks the bitmap's shelf as used in this frame, which keeps that shelf from being
	 * evicted later in the frame.
	 */
	public boolean hasSymbol(final Bitmap bitmap) {
		return cache.touch(bitmap);
	}
}
