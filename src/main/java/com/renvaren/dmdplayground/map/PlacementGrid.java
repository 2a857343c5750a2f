package com.renvaren.dmdplayground.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Collision-aware placement grid for map-screen overlays.
 *
 * <p>The grid tracks the currently placed overlays (measured in map pixels) and offers
 * helpers for finding free slots during layout. Placed items keep {@code gap} pixels
 * between each other and {@code margin} pixels from the map edges; when no free slot
 * exists, an item is clamped onto the map and flagged as {@link PlacedItem#mirrored}.</p>
 */
public final class PlacementGrid {

    /** Kinds of overlay this grid knows how to avoid. */
    public enum ElementType { BUTTON, CHROME, CARD, POI }

    public final int width;
    public final int height;
    public final boolean landscape;
    public final int gap;
    public final int margin;
    public final PlacedItem anchor;
    public final List<PlacedItem> items = new ArrayList<>();
    /**
     * Starts at the anchor's height and only grows through setReserved. bottomSlot centers this
     * height on the anchor.
     */
    public int reserved;

    public PlacementGrid(int mapWidthPx, int mapHeightPx, boolean landscape, int gapPx, int marginPx, PlacedItem anchor) {
        this.width = mapWidthPx;
        this.height = mapHeightPx;
        this.landscape = landscape;
        this.gap = gapPx;
        this.margin = marginPx;
        this.anchor = anchor;
        reserved = anchor != null ? anchor.itemHeight : 0;
        if (anchor != null) {
            // The anchor is stored as an item, so every placement keeps gap away from it as well.
            items.add(anchor);
        }
    }

    /**
     * First top below the anchor and its reserved band. Example: anchor top 100, height 40,
     * reserved 60, gap 8 gives a band from 90 to 150, so the result is max(140, 150) + 8 = 158.
     */
    public final int bottomSlot() {
        // An anchor in the lower half does not push items down, so placement starts at the top
        // margin.
        if (anchor == null || anchor.top > height / 2) {
            return margin;
        }
        int visualHeight = Math.max(anchor.itemHeight, reserved);
        int top = anchor.top + (anchor.itemHeight - visualHeight) / 2;
        return Math.max(anchor.bottom(), top + visualHeight) + gap;
    }

    /**
     * True when a card or POI sits below the anchor, shares some of its columns, and has its top
     * in the upper half of the map.
     */
    public final boolean hasNearbyCard() {
        if (anchor == null) return false;
        for (PlacedItem item : items) {
            if ((item.type == ElementType.CARD || item.type == ElementType.POI)
                    && item.left < anchor.right() && item.right() > anchor.left
                    && item.top >= anchor.bottom() && item.top < height / 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a usable coordinate: {@code coordinate} if it fits inside the allowed range,
     * otherwise the closest in-range value. If the range itself is impossible (max smaller
     * than min) it degrades to {@code min} rather than throwing.
     */
    public static int clamp(int coordinate, int min, int max) {
        if (max < min) return min;
        return Math.max(min, Math.min(max, coordinate));
    }

    /**
     * A legal spot is one that stays inside the allowed area and does not touch any
     * element already on the map.
     */
    public final boolean fits(int left, int top, int itemWidth, int itemHeight) {
        return inBounds(left, top, itemWidth, itemHeight) && findOverlapping(left, top, itemWidth, itemHeight).isEmpty();
    }

    /**
     * Returns every placed item closer than gap to the rectangle. The comparisons are strict, so
     * an item exactly gap away does not count: with item right 100 and gap 8, left 108 is free.
     * The empty result is immutable, so callers must not add to it.
     */
    public final List<PlacedItem> findOverlapping(int left, int top, int itemWidth, int itemHeight) {
        // The list is created lazily so the common "free spot" case allocates nothing.
        List<PlacedItem> overlapping = null;
        for (PlacedItem item : items) {
            // An overlap requires positive overlap on both axes, where `gap` extends each
            // item's footprint so that elements are kept `gap` map-px apart.
            boolean horizontalOverlap = left < item.right() + gap && item.left < left + itemWidth + gap;
            boolean verticalOverlap = top < item.bottom() + gap && item.top < top + itemHeight + gap;
            if (horizontalOverlap && verticalOverlap) {
                if (overlapping == null) overlapping = new ArrayList<>(2);
                overlapping.add(item);
            }
        }
        return overlapping == null ? Collections.<PlacedItem>emptyList() : overlapping;
    }

    /**
     * Edges may touch the margin line exactly. No gap applies against the map edge.
     */
    public final boolean inBounds(int left, int top, int itemWidth, int itemHeight) {
        return left >= margin && top >= margin && left + itemWidth <= width - margin && top + itemHeight <= height - margin;
    }

    /**
     * Returns lefts just past each item's right edge plus gap, sorted ascending without
     * duplicates. A value equal to minLeft is left out, and so is any that would push the item's
     * right edge past maxLeft.
     */
    public final SortedSet<Integer> candidateXs(int minLeft, int itemWidth, int maxLeft) {
        TreeSet<Integer> candidates = new TreeSet<>();
        for (PlacedItem item : items) {
            int candidateLeft = item.right() + gap;
            if (candidateLeft > minLeft && candidateLeft + itemWidth <= maxLeft) candidates.add(candidateLeft);
        }
        return candidates;
    }

    public final int[] findNearestSpot(int targetLeft, int targetTop, int itemWidth, int itemHeight) {
        return findClosestSpot(targetLeft, targetTop, itemWidth, itemHeight, margin);
    }

    /**
     * The legal spot (see {@link #fits}) whose position is closest to where the overlay
     * wants to be. Only candidates with a top at or below {@code minTop} are considered.
     *
     * <p>The candidates are the clamped target, the margins, and the edges of existing
     * items. Returns {@code null} when nothing fits, so the caller can apply its own
     * fallback.
     */
    public final int[] findClosestSpot(int targetLeft, int targetTop, int itemWidth, int itemHeight, int minTop) {
        List<Integer> lefts = new ArrayList<>();
        List<Integer> tops = new ArrayList<>();
        lefts.add(clamp(targetLeft, margin, width - margin - itemWidth));
        lefts.add(margin);
        lefts.add(width - margin - itemWidth);
        tops.add(clamp(targetTop, margin, height - margin - itemHeight));
        tops.add(margin);
        tops.add(height - margin - itemHeight);
        // Appended only after the clamped target, so that ties resolve to the target position.
        for (PlacedItem item : items) {
            // Edge candidates may lie off the map. fits rejects them.
            lefts.add(item.right() + gap);
            lefts.add(item.left - gap - itemWidth);
            tops.add(item.bottom() + gap);
            tops.add(item.top - gap - itemHeight);
        }

        int[] best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int candidateLeft : lefts) {
            for (int candidateTop : tops) {
                if (candidateTop < minTop || !fits(candidateLeft, candidateTop, itemWidth, itemHeight)) continue;
                // This is Manhattan distance, computed in long so that far-off candidates cannot
                // overflow int.
                long distance = Math.abs((long) candidateLeft - targetLeft)
                        + Math.abs((long) candidateTop - targetTop);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new int[]{candidateLeft, candidateTop};
                }
            }
        }
        return best;
    }

    /**
     * {@link #findClosestSpot} with the {@link #placeFallback} hard fallback as last
     * resort, honoring the chrome reserve of {@link #bottomSlot()}.
     */
    public final PlacedItem placeNearest(String label, ElementType type, int targetLeft, int targetTop, int itemWidth, int itemHeight) {
        int[] spot = findClosestSpot(targetLeft, targetTop, itemWidth, itemHeight, bottomSlot());
        if (spot != null) return createItem(label, type, spot[0], spot[1], itemWidth, itemHeight, false);
        return placeFallback(label, type, targetLeft, targetTop, itemWidth, itemHeight);
    }

    /**
     * Last-resort placement: find any non-overlapping inbounds spot, otherwise clamp the
     * item onto the map and flag it as mirrored, accepting a possible overlap.
     */
    public final PlacedItem placeFallback(String label, ElementType type, int left, int top, int itemWidth, int itemHeight) {
        // Unlike placeNearest, this ignores the bottomSlot reserve and accepts any top from the
        // margin down.
        int[] spot = findNearestSpot(left, top, itemWidth, itemHeight);
        if (spot != null) return createItem(label, type, spot[0], spot[1], itemWidth, itemHeight, false);
        // If the item is larger than the area inside the margins, clamp returns margin and the
        // item runs past the right or bottom edge.
        int clampedLeft = clamp(left, margin, width - margin - itemWidth);
        int clampedTop = clamp(top, margin, height - margin - itemHeight);
        return createItem(label, type, clampedLeft, clampedTop, itemWidth, itemHeight, true);
    }

    /**
     * Puts a button beside the anchor, centered on it on the other axis. Portrait tries right of
     * the anchor, then below. Landscape tries below, then right. Those passes stop at any
     * non-button in the way, but the last pass below may also step past other items. Without an
     * anchor, or when all passes fail, the fallback starts below the anchor or at the top-left
     * margin.
     */
    public PlacedItem placeButton(String label, int itemWidth, int buttonHeight) {
        if (anchor != null) {
            // Integer halves: anchor left 100, width 40 and button width 30 give left 105.
            int left = anchor.left + (anchor.itemWidth - itemWidth) / 2;
            int top = anchor.top + (anchor.itemHeight - buttonHeight) / 2;
            if (!landscape) {
                int right = anchor.right();
                int resultLeft = scanColumn(top, right + gap, itemWidth, buttonHeight, true);
                if (resultLeft >= 0) {
                    return createItem(label, ElementType.BUTTON, resultLeft, top, itemWidth, buttonHeight, false);
                }
            }

            int resultTop = scanRow(left, anchor.bottom() + gap, itemWidth, buttonHeight, true);
            if (resultTop >= 0) return createItem(label, ElementType.BUTTON, left, resultTop, itemWidth, buttonHeight, false);

            if (landscape) {
                int right = anchor.right();
                int resultLeft = scanColumn(top, right + gap, itemWidth, buttonHeight, true);
                if (resultLeft >= 0) return createItem(label, ElementType.BUTTON, resultLeft, top, itemWidth, buttonHeight, false);
            }

            resultTop = scanRow(left, anchor.bottom() + gap, itemWidth, buttonHeight, false);
            if (resultTop >= 0) return createItem(label, ElementType.BUTTON, left, resultTop, itemWidth, buttonHeight, false);
        }
        int left = anchor != null ? anchor.left + (anchor.itemWidth - itemWidth) / 2 : margin;
        int top = anchor != null ? anchor.bottom() + gap : margin;
        return placeFallback(label, ElementType.BUTTON, left, top, itemWidth, buttonHeight);
    }

    public final int topLimit() {
        return anchor != null ? Math.max(margin, anchor.top) : margin;
    }

    /**
     * Landscape fills the left column, then the right column, before the bottom-left fallback.
     * Portrait fills below bottomSlot in the left column, the right column, then columns next to
     * existing items, before placeNearest.
     */
    public PlacedItem placeCard(String label, int cardWidth, int cardHeight) {
        if (landscape) {
            // In compact mode a card or POI is already under the anchor. The new card then stacks
            // downward from the anchor instead of upward from the bottom.
            boolean compact = hasNearbyCard();
            int top  = compact ? scanRow(margin, topLimit(), cardWidth, cardHeight, false)
                    : scanUpward(margin, height - margin, cardWidth, cardHeight, topLimit());
            if (top >= 0) return createItem(label, ElementType.CARD, margin, top, cardWidth, cardHeight, false);
            // The right-hand column stacks from the bottom and may rise up to the top margin.
            int left = width - margin - cardWidth;
            top = scanUpward(left, height - margin, cardWidth, cardHeight, margin);
            if (top >= 0) return createItem(label, ElementType.CARD, left, top, cardWidth, cardHeight, false);
            return placeFallback(label, ElementType.CARD, margin, height - margin - cardHeight, cardWidth, cardHeight);
        }
        int top = bottomSlot();
        // scanRow returns a top, and this value is used as the card's top.
        int left = scanRow(margin, top, cardWidth, cardHeight, false);
        if (left >= 0) return createItem(label, ElementType.CARD, margin, left, cardWidth, cardHeight, false);
        left = width - margin - cardWidth;
        int resultLeft = scanRow(left, top, cardWidth, cardHeight, false);
        if (resultLeft >= 0) return createItem(label, ElementType.CARD, left, resultLeft, cardWidth, cardHeight, false);
        // These columns sit just right of existing items and stay gap clear of the right-hand
        // column.
        for (int candidateLeft : candidateXs(margin, cardWidth, left - gap)) {
            resultLeft = scanRow(candidateLeft, top, cardWidth, cardHeight, false);
            if (resultLeft >= 0) return createItem(label, ElementType.CARD, candidateLeft, resultLeft, cardWidth, cardHeight, false);
        }
        return placeNearest(label, ElementType.CARD, margin, top, cardWidth, cardHeight);
    }

    /**
     * Landscape puts POIs in the top-right column. Portrait tries the left column below
     * bottomSlot, then columns in the left half stacked from the bottom.
     */
    public PlacedItem placePoi(String label, int cardWidth, int cardHeight) {
        if (landscape) {
            int right = width - margin - cardWidth;
            int top = scanRow(right, margin, cardWidth, cardHeight, false);
            if (top >= 0) return createItem(label, ElementType.POI, right, top, cardWidth, cardHeight, false);
        }
        else {
            int top = scanRow(margin, bottomSlot(), cardWidth, cardHeight, false);
            if (top >= 0) return createItem(label, ElementType.POI, margin, top, cardWidth, cardHeight, false);
            // A maxLeft of width / 2 + cardWidth keeps each candidate's left at or before the
            // horizontal center.
            for (int left : candidateXs(margin, cardWidth, width / 2 + cardWidth)) {
                // Stacks upward from the bottom margin, rising no higher than bottomSlot.
                int resultTop = scanUpward(left, height - margin, cardWidth, cardHeight, bottomSlot());
                if (resultTop >= 0) return createItem(label, ElementType.POI, left, resultTop, cardWidth, cardHeight, false);
            }
        }
        return landscape
                ? placeFallback(label, ElementType.POI, width - margin - cardWidth, margin, cardWidth, cardHeight)
                : placeNearest(label, ElementType.POI, margin, height - margin - cardHeight, cardWidth, cardHeight);
    }

    /**
     * Places a card bottom-aligned and horizontally centered on the map.
     *
     * <p>When an existing overlay blocks the exact position, the row is scanned for the
     * free slot nearest to the center, then the closest free spot with a top at or below
     * {@code chromeReserve} is tried, before the generic fallback.</p>
     */
    public PlacedItem placeCentered(String label, int cardWidth, int cardHeight, int chromeReserve) {
        int top = height - margin - cardHeight;
        // Integer division: a map of 1000 and a card of 301 give 349.
        int centerLeft = (width - cardWidth) / 2;
        if (fits(centerLeft, top, cardWidth, cardHeight)) {
            return createItem(label, ElementType.CARD, centerLeft, top, cardWidth, cardHeight, false);
        }
        List<Integer> candidateLefts = new ArrayList<>();
        candidateLefts.add(margin);
        candidateLefts.add(width - margin - cardWidth);
        for (PlacedItem item : items) {
            candidateLefts.add(item.right() + gap);
            candidateLefts.add(item.left - gap - cardWidth);
        }
        // MIN_VALUE marks that no candidate has fitted yet.
        int bestLeft = Integer.MIN_VALUE;
        // The strict comparison keeps the earlier candidate on equal distance, so the margin wins
        // over the right edge.
        for (int left : candidateLefts) {
            if (fits(left, top, cardWidth, cardHeight)
                    && (bestLeft == Integer.MIN_VALUE
                        || Math.abs(left - centerLeft) < Math.abs(bestLeft - centerLeft))) {
                bestLeft = left;
            }
        }
        if (bestLeft != Integer.MIN_VALUE) {
            return createItem(label, ElementType.CARD, bestLeft, top, cardWidth, cardHeight, false);
        }
        int[] spot = findClosestSpot(centerLeft, top, cardWidth, cardHeight, chromeReserve);
        if (spot != null) {
            return createItem(label, ElementType.CARD, spot[0], spot[1], cardWidth, cardHeight, false);
        }
        // Nothing fits nearby: the generic fallback places the card, possibly overlapping.
        return placeFallback(label, ElementType.CARD, centerLeft, top, cardWidth, cardHeight);
    }

    /**
     * Registers an existing overlay so that subsequent placements avoid it. Items without
     * a positive size are ignored.
     */
    public void addItem(PlacedItem item) {
        // The PlacedItem constructor turns negative sizes into 0, so this also drops them.
        // createItem and the anchor are not filtered here.
        if (item == null || item.itemWidth <= 0 || item.itemHeight <= 0) return;
        items.add(item);
    }

    /**
     * Scans downwards at a fixed {@code left} for the first top at which the item fits
     * without colliding; returns -1 if none. When {@code buttonsOnly} is true any
     * overlapping non-button item ends the scan with -1.
     */
    public final int scanRow(int left, int top, int itemWidth, int itemHeight, boolean buttonsOnly) {
        if (left < margin || left + itemWidth > width - margin) return -1;
        int cursorTop = Math.max(top, margin);
        while (cursorTop + itemHeight <= height - margin) {
            List<PlacedItem> overlapping = findOverlapping(left, cursorTop, itemWidth, itemHeight);
            if (overlapping.isEmpty()) return cursorTop;
            for (PlacedItem item : overlapping) {
                // The first non-button blocker ends the scan.
                if (buttonsOnly && item.type != ElementType.BUTTON) return -1;
                // An overlapping item's bottom plus gap lies below the cursor. The cursor
                // therefore strictly increases and the loop ends.
                cursorTop = Math.max(cursorTop, item.bottom() + gap);
            }
        }
        return -1;
    }

    /**
     * Horizontal analogue of {@link #scanRow}. Scans rightwards at a fixed {@code top}
     * until the running cursor can fit the item without colliding, in which case the
     * cursor is returned; otherwise returns -1. When {@code buttonsOnly} is true any
     * overlapping non-button item short-circuits the scan.
     */
    public final int scanColumn(int top, int left, int itemWidth, int itemHeight, boolean buttonsOnly) {
        if (top < margin || top + itemHeight > height - margin) return -1;
        int cursorLeft = Math.max(left, margin);
        while (cursorLeft + itemWidth <= width - margin) {
            List<PlacedItem> overlapping = findOverlapping(cursorLeft, top, itemWidth, itemHeight);
            if (overlapping.isEmpty()) return cursorLeft;
            for (PlacedItem item : overlapping) {
                if (buttonsOnly && item.type != ElementType.BUTTON) return -1;
                // The same strict advance applies here, rightward, so the loop ends.
                cursorLeft = Math.max(cursorLeft, item.right() + gap);
            }
        }
        return -1;
    }

    /**
     * Finds the lowest top at a fixed left whose bottom stays within maxBottom and the bottom
     * margin, and whose top stays at or below minTopBound and the top margin. Returns -1 if none.
     * Unlike scanRow, every item blocks.
     */
    public final int scanUpward(int left, int maxBottom, int itemWidth, int itemHeight, int minTopBound) {
        if (left < margin || left + itemWidth > width - margin) return -1;
        int cursorTop = Math.min(maxBottom, height - margin) - itemHeight;
        int minTop = Math.max(minTopBound, margin);
        while (cursorTop >= minTop) {
            List<PlacedItem> overlapping = findOverlapping(left, cursorTop, itemWidth, itemHeight);
            if (overlapping.isEmpty()) return cursorTop;
            for (PlacedItem item : overlapping) {
                // An overlapping item's top is less than cursor + itemHeight + gap. This step
                // therefore strictly lowers the cursor and the loop ends.
                cursorTop = Math.min(cursorTop, item.top - gap - itemHeight);
            }
        }
        return -1;
    }

    public void setReserved(int chromeReserve) {
        // Only ever raises the reserve. A smaller value has no effect.
        this.reserved = Math.max(reserved, chromeReserve);
    }

    public final PlacedItem createItem(String label, ElementType type, int left, int top, int itemWidth, int itemHeight, boolean mirrored) {
        PlacedItem item = new PlacedItem(label, type, left, top, itemWidth, itemHeight, mirrored);
        items.add(item);
        return item;
    }

    /**
     * This read-only view still reflects later placements.
     */
    public List<PlacedItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** One overlay's bounds in map pixels. {@link #mirrored} marks a forced placement that may overlap. */
    public static final class PlacedItem {
        public final String label;
        public final ElementType type;
        public final int left;
        public final int top;
        public final int itemWidth;
        public final int itemHeight;
        public final boolean mirrored;

        public PlacedItem(String label, ElementType type, int left, int top, int itemWidth, int itemHeight) {
            this(label, type, left, top, itemWidth, itemHeight, false);
        }

        public PlacedItem(String label, ElementType type, int left, int top, int itemWidth, int itemHeight, boolean mirrored) {
            this.label = label;
            this.type = type;
            this.left = left;
            this.top = top;
            // Negative sizes become 0, which addItem then rejects.
            this.itemWidth = Math.max(0, itemWidth);
            this.itemHeight = Math.max(0, itemHeight);
            this.mirrored = mirrored;
        }

        public int bottom() {
            return top + itemHeight;
        }

        public int right() {
            return left + itemWidth;
        }

        @Override
        public String toString() {
            return label + "@" + left + "," + top + "(" + itemWidth + "x" + itemHeight + ")" + (mirrored ? "!" : "");
        }
    }
}
