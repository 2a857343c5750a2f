/*
 * Extends the library marker renderer to project items onto the screen and track which items are
 * visible. It draws bitmap markers through shared atlas textures from a MarkerBucketPool. Markers
 * whose bitmap gets no atlas region go into an overflow bucket as raw bitmaps, and that bucket is
 * chained after the main symbol layer. Work is redone only when the viewport changed or reset set
 * mUpdate.
 */
package com.renvaren.dmdplayground.map.marker;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapPosition;
import org.oscim.core.Tile;
import org.oscim.layers.marker.InternalItem;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.atlas.TextureRegion;
import org.oscim.renderer.bucket.SymbolBucket;
import org.oscim.renderer.bucket.SymbolItem;
import org.oscim.utils.geom.GeometryUtils;

public class MarkerItem extends MarkerRenderer {

	public final MarkerBucketPool bucketPool = new MarkerBucketPool();
	/**
	 * Holds at most 96 markers per update whose bitmaps got no atlas region; it is linked in only
	 * when used.
	 */
	public final SymbolBucket overflowBucket = new SymbolBucket();

	public MarkerItem(final org.oscim.layers.marker.MarkerLayer pts, final MarkerSymbol defaultSymbol) {
		super(pts, defaultSymbol);
	}

	/**
	 * Setting mUpdate makes the next update run even when map.changed() is false.
	 */
	public synchronized void reset() {
		buckets.clear();
		overflowBucket.clear();
		mSymbolLayer.next = null;
		bucketPool.clearAll();
		mUpdate = true;
	}

	/**
	 * Items without their own marker share the layer's default symbol.
	 */
	public final MarkerSymbol resolveSprite(final InternalItem point) {
		final MarkerSymbol symbol = point.item.getMarker();
		return symbol != null ? symbol : mDefaultMarker;
	}

	@Override
	public synchronized void update(final GLViewport map) {
		if (!map.changed() && !mUpdate) {
			return;
		}

		mUpdate = false;

		final MapPosition bounds = map.pos;
		final double mx = bounds.x;
		final double my = bounds.y;
		// Converts map-space offsets from the view centre into pixels at the current scale.
		final double scale = Tile.SIZE * bounds.scale;
		mMarkerLayer.map().viewport().getMapExtents(mBox, Tile.SIZE / 2);

		// Half the world width in pixels. A marker farther away than that is moved by a full world
		// width, so it shows on the nearer copy: with maxDx 512, x = 700 becomes -324.
		long maxDx = (long) (Tile.SIZE * map.pos.scale) >> 1;

		// With no items, buckets left over from the last frame are cleared and recompiled so old
		// markers disappear.
		if (mItems == null) {
			if (buckets.get() != null) {
				buckets.clear();
				compile();
			}
			return;
		}

		final double rad = Math.toRadians(map.pos.bearing);
		final float cos = (float) Math.cos(rad);
		final float sin = (float) Math.sin(rad);

		int markerCount = 0;
		for (final InternalItem markerPoint : mItems) {
			// changes marks a previously shown marker that left the view this frame. The draw loop
			// then clears its visible.
			markerPoint.changes = false;
			markerPoint.x = (float) ((markerPoint.px - mx) * scale);
			markerPoint.y = (float) ((markerPoint.py - my) * scale);

			if (markerPoint.x > maxDx)
				markerPoint.x -= (maxDx << 1);
			else if (markerPoint.x < -maxDx)
				markerPoint.x += (maxDx << 1);

			// mBox holds the 8 coordinates of the view's corners; markers outside it are only
			// flagged here, and the draw loop hides them later.
			if (!GeometryUtils.pointInPoly(markerPoint.x, markerPoint.y, mBox, 8, 0)) {
				if (markerPoint.visible) {
					markerPoint.changes = true;
				}
			} else {
				// The marker's position along the screen's vertical axis at the current bearing.
				markerPoint.dy = markerPoint.x * sin + markerPoint.y * cos;

				if (!markerPoint.visible) {
					markerPoint.visible = true;
				}
				markerCount++;
			}
		}

		buckets.clear();
		overflowBucket.clear();

		// Nothing is visible, so the already cleared buckets are compiled empty.
		if (markerCount == 0) {
			compile();
			return;
		}

		mMapPosition.copy(map.pos);
		mMapPosition.bearing = -mMapPosition.bearing;

		sort(mItems, 0, mItems.length);
		// Must come before any hasSymbol call so that touches count for this frame when eviction
		// checks lastUsed.
		bucketPool.beginFrame();

		boolean hasMissingIcons = false;
		// The first pass only touches bitmaps already cached, marking their shelves as used before
		// anything new is added. Because of this, eviction in the next pass cannot drop an image
		// that a visible marker needs.
		for (final InternalItem point : mItems) {
			if (!point.visible || point.changes) {
				continue;
			}

			final MarkerSymbol symbol = resolveSprite(point);
			if (!symbol.isBitmap()) {
				continue;
			}

			final Bitmap bitmap = symbol.getBitmap();
			if (!bucketPool.hasSymbol(bitmap)) {
				hasMissingIcons = true;
			}
		}

		if (hasMissingIcons) {
			for (final InternalItem point : mItems) {
				if (!point.visible || point.changes) {
					continue;
				}

				final MarkerSymbol symbol = resolveSprite(point);
				if (!symbol.isBitmap()) {
					continue;
				}

				final Bitmap bitmap = symbol.getBitmap();
				// Checked again because several markers can share one bitmap, which an earlier
				// iteration may already have added.
				if (!bucketPool.hasSymbol(bitmap)) {
					// A failed add is ignored here; getSymbolFor then returns null and the marker
					// falls back to the overflow bucket.
					bucketPool.addSymbol(bitmap);
				}
			}
		}

		// Must run before getSymbolFor, which returns null for shelves whose texture has not been
		// built.
		bucketPool.refreshLayers();

		int overflowCount = 0;
		for (final InternalItem point : mItems) {
			if (!point.visible)
				continue;

			// Markers that left the view this frame are hidden here and not drawn.
			if (point.changes) {
				point.visible = false;
				continue;
			}

			final MarkerSymbol symbol = resolveSprite(point);

			if (symbol.isBitmap()) {
				final Bitmap bitmap = symbol.getBitmap();
				final TextureRegion item = bucketPool.getSymbolFor(bitmap);
				if (item != null) {
					final SymbolItem ps = SymbolItem.pool.get();
					ps.set(point.x, point.y, item, symbol.getRotation(), symbol.isBillboard());
					ps.offset = symbol.getHotspot();
					mSymbolLayer.pushSymbol(ps);
				} else if (overflowCount < 96) {
					final SymbolItem ps = SymbolItem.pool.get();
					ps.set(point.x, point.y, bitmap, symbol.getRotation(), symbol.isBillboard());
					ps.offset = symbol.getHotspot();
					overflowBucket.pushSymbol(ps);
					overflowCount++;
				}
			} else {
				// Non-bitmap symbols already have their own texture region and bypass the pool.
				final SymbolItem ps = SymbolItem.pool.get();
				ps.set(point.x, point.y, symbol.getTextureRegion(), symbol.getRotation(), symbol.isBillboard());
				ps.offset = symbol.getHotspot();
				mSymbolLayer.pushSymbol(ps);
			}
		}

		// Clears the link when no overflow marker exists, so last frame's overflow bucket is not
		// chained again.
		mSymbolLayer.next = overflowCount > 0 ? overflowBucket : null;

		buckets.set(mSymbolLayer);
		buckets.prepare();
		compile();
	}
}
