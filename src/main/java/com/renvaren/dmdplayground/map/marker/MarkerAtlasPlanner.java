package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pure-Java core of a tile atlas used to pack many small bitmaps into a
 * few large textures so a renderer can batch them into 1 GL bind per
 * page instead of 1 per item.
 *
 * <p>It has no graphics dependency. The GL-side glue lives in
 * {@link MarkerAtlas}; storage clients (CPU bitmap + GL texture, or any
 * other backing) hang their state off {@link Page#payload} and
 * {@link Slot#payload}.</p>
 *
 * <p>Allocation policy:</p>
 * <ul>
 *   <li>If {@code pageCount < maxPages}, a new page is allocated (the
 *       first page at {@code firstPageSize} if the item fits into it,
 *       otherwise and for subsequent pages at {@code pageSize}).</li>
 *   <li>Once the page budget is exhausted, the planner reuses a page
 *       that was not touched in the current pass - its slots get
 *       dropped and the page is reset. If every page was touched this
 *       pass, the item cannot be allocated this frame.</li>
 * </ul>
 */
final class MarkerAtlasPlanner {

    private final List<Page> pages = new ArrayList<>();
    /**
     * Weakly keyed: a slot disappears once its key is no longer referenced
     * elsewhere.
     */
    private final Map<Object, Slot> slots = new WeakHashMap<>();

    private final int firstPageSize;
    private final int pageSize;
    private final int maxPages;
    private final int pad;
    private int pass;

    MarkerAtlasPlanner(int firstPageSize, int pageSize, int maxPages, int pad) {
        this.firstPageSize = firstPageSize;
        this.pageSize = pageSize;
        this.maxPages = maxPages;
        this.pad = pad;
    }

    /** Start a new frame; pages touched this frame cannot be reclaimed. */
    void beginPass() { pass++; }

    /** Already resident? Touches its page for this pass. */
    boolean touch(Object key) {
        Slot s = slots.get(key);
        if (s == null) return false;
        s.page.lastPass = pass;
        return true;
    }

    /**
     * Allocate room for {@code key} of the given pixel size. May reclaim
     * an untouched page. Returns {@code null} if no room could be found.
     */
    Slot place(Object key, int width, int height) {
        Slot existing = slots.get(key);
        if (existing != null) {
            // A resident key just counts as a use of its page in this pass.
            existing.page.lastPass = pass;
            return existing;
        }

        // try every existing page in allocation order
        for (Page p : pages) {
            Rect r = p.alloc(width, height);
            if (r != null) return put(key, p, r);
        }

        // doesn't fit any page without a clear - allocate a new one
        // (first page can be firstPageSize, subsequent ones are pageSize)
        if (!fits(width, height, pageSize)) return null;
        if (pages.size() < maxPages) {
            // The small first page is used only if the item fits in it with padding. For example,
            // a width of 600 needs 604 > 512, so the first page becomes 1024.
            int sz = pages.isEmpty() && fits(width, height, firstPageSize)
                    ? firstPageSize : pageSize;
            Page np = new Page(sz, pad);
            pages.add(np);
            Rect r = np.alloc(width, height);
            // This cannot be null: fits(sz) passed and a fresh page starts with its cursor at pad,
            // so it needs exactly w + 2*pad and h + 2*pad.
            return put(key, np, r);  // r != null because we just checked size fits
        }

        // pageCount >= maxPages: recycle any page not touched this pass
        for (Page p : pages) {
            if (p.lastPass == pass) continue;
            // The page is cleared before alloc is tried. If the item still does not fit (the 512
            // first page), that page is left empty and the loop moves on.
            clear(p);
            Rect r = p.alloc(width, height);
            if (r != null) return put(key, p, r);
        }
        return null;  // no reclaimable page had room
    }

    /** Look up an existing slot; null if not resident. */
    Slot get(Object key) { return slots.get(key); }

    /** All pages currently allocated (read-only-ish; do not mutate). */
    List<Page> pages() { return pages; }

    /** Total entries currently tracked. */
    int residentCount() { return slots.size(); }

    /** Drop everything (page payloads are NOT released - the caller does
     *  that by walking {@link #pages()} before {@code clearAll()}). */
    void clearAll() {
        pages.clear();
        slots.clear();
    }

    private boolean fits(int w, int h, int pageSz) {
        // This is the same size rule alloc() applies first.
        return w > 0 && h > 0 && w + 2 * pad <= pageSz && h + 2 * pad <= pageSz;
    }

    private Slot put(Object key, Page page, Rect rect) {
        page.lastPass = pass;
        Slot s = new Slot(page, rect);
        slots.put(key, s);
        return s;
    }

    private void clear(Page page) {
        // drop every slot pointing at this page
        for (Iterator<Slot> it = slots.values().iterator(); it.hasNext();) {
            // Clearing a page costs one scan over all resident slots.
            if (it.next().page == page) it.remove();
        }
        page.reset();
    }

    // === value types ===========================================================

    static final class Page {
        final int size;
        private final int pad;
        private int cursorX, shelfY, shelfH;
        /**
         * -1 never equals a pass value from beginPass(), which starts at 1.
         */
        int lastPass = -1;
        boolean changed;
        boolean freshlyCleared;
        /** Storage-specific state - Bitmap/Canvas/TextureItem in production. */
        Object payload;

        Page(int size, int pad) {
            this.size = size;
            this.pad = pad;
            reset();
        }

        void reset() {
            cursorX = shelfY = pad;
            shelfH = 0;
            // These flags tell the storage side to erase the bitmap and upload it again.
            changed = true;
            freshlyCleared = true;
        }

        /** Shelf packing: fill rows left to right, start a new row when full. */
        Rect alloc(int w, int h) {
            if (w <= 0 || h <= 0 || w + 2 * pad > size || h + 2 * pad > size) return null;
            // Packing moves to a new row when the width does not fit; the row height is the
            // tallest item so far. For example, on a page with pad 2, two 100-wide items sit at x
            // = 2 and x = 104.
            if (cursorX + w + pad > size) {
                shelfY += shelfH + pad;
                cursorX = pad;
                shelfH = 0;
            }
            // Space left on earlier rows is never revisited; the page is full until it is reset.
            if (shelfY + h + pad > size) return null;
            Rect r = new Rect(cursorX, shelfY, w, h);
            cursorX += w + pad;
            if (h > shelfH) shelfH = h;
            changed = true;
            return r;
        }
    }

    static final class Slot {
        final Page page;
        final Rect rect;
        /** Storage-specific per-bitmap state. */
        Object payload;
        Slot(Page page, Rect rect) { this.page = page; this.rect = rect; }
    }

    static final class Rect {
        final int x, y, w, h;
        Rect(int x, int y, int w, int h) {
            this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }
}
