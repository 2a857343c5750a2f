package com.renvaren.dmdplayground.map.marker;

import org.oscim.renderer.bucket.SymbolBucket;

import unnamed.AnchoredLayer;
import unnamed.Bitmap;
import unnamed.BucketLayer;
import unnamed.Bounds;
import unnamed.MapItem;
import unnamed.MarkerPoint;
import unnamed.MarkerSymbol;
import unnamed.Placement;
import unnamed.PooledSymbol;
import unnamed.Projection;
import unnamed.SymbolItem;

public class MarkerItem extends BucketLayer {

	/**
	 * The atlas survives between frames. The overflow bucket takes up to 96 markers whose bitmap
	 * found no atlas slot.
	 */
	public final MarkerBucketPool bucketPool = new MarkerBucketPool();
	public final SymbolBucket overflowBucket = new SymbolBucket();

	public MarkerItem(final MapItem pts, final MarkerSymbol defaultSymbol) {
		super(pts, defaultSymbol);
	}

	/**
	 * Setting f makes the next update run even when map.t() is false.
	 */
	public synchronized void reset() {
		buckets.clear();
		overflowBucket.clear();
		b.next = null;
		bucketPool.clearAll();
		f = true;
	}

	public final MarkerSymbol resolveSprite(final MarkerPoint point) {
		// A point's own symbol wins over the default.
		final MarkerSymbol symbol = point.a.a();
		return symbol != null ? symbol : this.a;
	}

	@Override
	public synchronized void update(final AnchoredLayer map) {
		if (!map.t() && !f) {
			return;
		}

		f = false;

		final Bounds bounds = map.G;
		final double mx = bounds.a;
		final double my = bounds.b;
		final double scale = Projection.g * bounds.c;
		d.map().C().e(c, Projection.g / 2);

		// Half the wrap span, so a marker takes the nearer horizontal copy. If the span is 1024,
		// maxDx is 512 and d = 700 becomes 700 - 1024 = -324.
		long maxDx = (long) (Projection.g * map.G.c) >> 1;

		if (this.g == null) {
			if (buckets.f() != null) {
				buckets.clear();
				compile();
			}
			return;
		}

		final double rad = Math.toRadians(map.G.d);
		final float cos = (float) Math.cos(rad);
		final float sin = (float) Math.sin(rad);

		int markerCount = 0;
		for (final MarkerPoint markerPoint : this.g) {
			// c marks a previously shown marker that left the view this frame. The draw loop then
			// clears its b.
			markerPoint.c = false;
			markerPoint.d = (float) ((markerPoint.f - mx) * scale);
			markerPoint.e = (float) ((markerPoint.g - my) * scale);

			if (markerPoint.d > maxDx)
				markerPoint.d -= (maxDx << 1);
			else if (markerPoint.d < -maxDx)
				markerPoint.d += (maxDx << 1);

			if (!Placement.f(markerPoint.d, markerPoint.e, c, 8, 0)) {
				if (markerPoint.b) {
					markerPoint.c = true;
				}
			} else {
				markerPoint.h = markerPoint.d * sin + markerPoint.e * cos;

				if (!markerPoint.b) {
					markerPoint.b = true;
				}
				markerCount++;
			}
		}

		buckets.clear();
		overflowBucket.clear();

		// With nothing visible, empty buckets are still compiled so stale markers vanish.
		if (markerCount == 0) {
			compile();
			return;
		}

		mMapPosition.a(map.G);
		mMapPosition.d = -mMapPosition.d;

		b(g, 0, g.length);
		// Must come before hasSymbol/addSymbol so shelves touched below count as used in this
		// frame.
		bucketPool.beginFrame();

		// All cached icons are touched before any is added. That way eviction in addSymbol cannot
		// drop a shelf holding an icon needed this frame.
		boolean hasMissingIcons = false;
		for (final MarkerPoint point : this.g) {
			if (!point.b || point.c) {
				continue;
			}

			final MarkerSymbol symbol = resolveSprite(point);
			if (!symbol.f()) {
				continue;
			}

			final Bitmap bitmap = symbol.a();
			if (!bucketPool.hasSymbol(bitmap)) {
				hasMissingIcons = true;
			}
		}

		if (hasMissingIcons) {
			for (final MarkerPoint point : this.g) {
				if (!point.b || point.c) {
					continue;
				}

				final MarkerSymbol symbol = resolveSprite(point);
				if (!symbol.f()) {
					continue;
				}

				final Bitmap bitmap = symbol.a();
				if (!bucketPool.hasSymbol(bitmap)) {
					bucketPool.addSymbol(bitmap);
				}
			}
		}

		// Must follow the adds, because getSymbolFor returns null for a shelf without a layer.
		bucketPool.refreshLayers();

		int overflowCount = 0;
		for (final MarkerPoint point : this.g) {
			if (!point.b)
				continue;

			if (point.c) {
				point.b = false;
				continue;
			}

			final MarkerSymbol symbol = resolveSprite(point);

			if (symbol.f()) {
				final Bitmap bitmap = symbol.a();
				final SymbolItem item = bucketPool.getSymbolFor(bitmap);
				if (item != null) {
					final PooledSymbol ps = PooledSymbol.h.e();
					ps.c(point.d, point.e, item, symbol.c(), symbol.e());
					ps.f = symbol.b();
					this.b.pushSymbol(ps);
				} else if (overflowCount < 96) {
					final PooledSymbol ps = PooledSymbol.h.e();
					ps.a(point.d, point.e, bitmap, symbol.c(), symbol.e());
					ps.f = symbol.b();
					overflowBucket.pushSymbol(ps);
					overflowCount++;
				}
			} else {
				final PooledSymbol ps = PooledSymbol.h.e();
				ps.c(point.d, point.e, symbol.d(), symbol.c(), symbol.e());
				ps.f = symbol.b();
				this.b.pushSymbol(ps);
			}
		}

		// The overflow bucket is chained only when it holds something.
		this.b.next = overflowCount > 0 ? overflowBucket : null;

		buckets.n(this.b);
		buckets.prepare();
		compile();
	}
}
