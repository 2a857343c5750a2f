package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shelf-based atlas allocator used by the marker renderer.
 * <p>
 * Holds rectangles of arbitrary (small) size inside a few large square buckets
 * ("shelves"), filled row by row.
 * <p>
 * When no shelf has room and no new shelf may be added, a whole shelf that was not
 * used in the current frame is evicted at once (dropping all the entries that live
 * in it) and refilled with fresh entries.
 */
public final class MarkerAtlas {

	/** A rectangle reserved inside a shelf. */
	public static final class AtlasRect {
		public final int x, y, width, height;

		public AtlasRect(final int x, final int y, final int width, final int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	/** A shelf is a single large bitmap that fills up in stages. */
	public static final class Shelf {
		public final int width;
		public final int pad;
		public int cursorX, cursorY, rowHeight;
		public int lastUsed = -1;
		public boolean dirty;
		/**
		 * Set when the shelf becomes empty (reset/evict). The backing pixel
		 * buffer still holds stale data from a previous use, so the next
		 * draw must clear the buffer once before painting the new entry.
		 */
		public boolean fresh;
		public Object data;

		public Shelf(final int width, final int pad) {
			this.width = width;
			this.pad = pad;
			reset();
		}

		public void reset() {
			cursorX = cursorY = pad;
			rowHeight = 0;
			dirty = true;
			fresh = true;
		}

		/** Reserves a rect. Returns null when it does not fit. */
		public AtlasRect allocate(final int w, final int h) {
			// The rect plus padding on both sides must fit the shelf. With width 512 and pad 2,
			// the largest side is 508.
			if (w <= 0 || h <= 0 || w + pad * 2 > width || h + pad * 2 > width) {
				return null;
			}
			// A new row starts below the tallest rect of the current row plus padding.
			if (cursorX + w + pad > width) {
				cursorY += rowHeight + pad;
				cursorX = pad;
				rowHeight = 0;
			}
			if (cursorY + h + pad > width) {
				return null;
			}

			final AtlasRect rect = new AtlasRect(cursorX, cursorY, w, h);
			// With pad 2, cursorX 2 and w 30, the rect sits at x = 2 and the next one starts at
			// 34.
			cursorX += w + pad;
			if (h > rowHeight) {
				rowHeight = h;
			}
			dirty = true;
			return rect;
		}
	}

	/** A registered entry: which shelf it lives in plus its rect. */
	public static final class AtlasSlot {
		public final Shelf shelf;
		public final AtlasRect rect;
		public Object key;

		public AtlasSlot(final Shelf shelf, final AtlasRect rect) {
			this.shelf = shelf;
			this.rect = rect;
		}
	}

	public int frame;

	public final List<Shelf> shelves = new ArrayList<>();
	/**
	 * Weak keys let an entry disappear with its bitmap. Its shelf space is reclaimed only by
	 * evicting the whole shelf.
	 */
	public final Map<Object, AtlasSlot> entries = new WeakHashMap<>();

	public final int smallSize;
	public final int largeSize;
	public final int maxShelves;
	public final int padding;

	/**
	 * @param smallSize  size of the first shelf when the entry fits into it
	 * @param largeSize  size of every later shelf and the max bitmap size
	 * @param maxShelves how many shelves to keep before evicting one
	 * @param padding    empty border around each rect
	 */
	public MarkerAtlas(final int smallSize, final int largeSize, final int maxShelves, final int padding) {
		this.smallSize = smallSize;
		this.largeSize = largeSize;
		this.maxShelves = maxShelves;
		this.padding = padding;
	}

	/** Call once per frame; marks a new frame so shelves unused in it can be reused. */
	public void nextFrame() {
		frame++;
	}

	/** Drops all entries in the shelf and resets it for reuse. */
	public final void evict(final Shelf shelf) {
		final Iterator<AtlasSlot> it = entries.values().iterator();
		while (it.hasNext()) {
			if (it.next().shelf == shelf) {
				it.remove();
			}
		}
		shelf.reset();
	}

	/** Drops everything. */
	public void clear() {
		// Discards shelves together with their data. Callers must release layers first, as
		// clearAll does.
		shelves.clear();
		entries.clear();
	}

	public final boolean fits(final int w, final int h, final int maxSize) {
		// The same size test Shelf.allocate applies, against maxSize.
		return w > 0 && h > 0 && w + padding * 2 <= maxSize && h + padding * 2 <= maxSize;
	}

	/** Returns the already-registered entry, or null if not present. Does not place. */
	public AtlasSlot get(final Object entry) {
		return entries.get(entry);
	}

	/** All shelves, used to iterate their buffers for layer updates. */
	public List<Shelf> getShelves() {
		return shelves;
	}

	/**
	 * Finds a place for {@code entry} (size {@code w} x {@code h}). Tries every existing
	 * shelf first, then adds a new shelf while fewer than {@code maxShelves} exist; otherwise
	 * a shelf not used in the current frame is evicted (all its entries dropped) and reused.
	 *
	 * @return the slot, or null if {@code w}/{@code h} cannot be placed.
	 */
	public AtlasSlot place(final Object entry, final int w, final int h) {
		AtlasSlot slot = entries.get(entry);
		if (slot != null) {
			// A hit refreshes the shelf's last-used frame.
			slot.shelf.lastUsed = frame;
			return slot;
		}

		for (final Shelf shelf : shelves) {
			final AtlasRect rect = shelf.allocate(w, h);
			if (rect != null) {
				return store(entry, shelf, rect);
			}
		}

		// Anything too big for a large shelf is refused before any shelf is evicted.
		if (!fits(w, h, largeSize)) {
			return null;
		}

		if (shelves.size() < maxShelves) {
			// Only the very first shelf may be small. With padding 2, a 600 x 40 entry needs 604,
			// so even the first shelf becomes 1024.
			final int size = shelves.isEmpty() && fits(w, h, smallSize) ? smallSize : largeSize;
			final Shelf shelf = new Shelf(size, padding);
			shelves.add(shelf);
			// This cannot be null, because fits has already passed for the chosen size.
			return store(entry, shelf, shelf.allocate(w, h));
		}

		// No room left: drop a shelf that is not in use this frame and reuse it.
		for (final Shelf shelf : shelves) {
			if (shelf.lastUsed == frame) {
				continue;
			}
			evict(shelf);
			final AtlasRect rect = shelf.allocate(w, h);
			if (rect != null) {
				return store(entry, shelf, rect);
			}
		}

		// Null when every shelf was used in this frame.
		return null;
	}

	public final AtlasSlot store(final Object entry, final Shelf shelf, final AtlasRect rect) {
		shelf.lastUsed = frame;
		final AtlasSlot slot = new AtlasSlot(shelf, rect);
		entries.put(entry, slot);
		return slot;
	}

	/**
	 * Marks the entry's shelf as used this frame without placing anything new
	 * (use for cache hits). Returns false if the entry is not in the atlas.
	 */
	public boolean touch(final Object entry) {
		final AtlasSlot slot = entries.get(entry);
		if (slot == null) {
			return false;
		}
		slot.shelf.lastUsed = frame;
		return true;
	}
}
