package com.renvaren.dmdplayground.hub;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for lists whose items expose a stable id and a content
 * snapshot object. Uses DiffUtil so individual items animate on
 * add/remove/update instead of forcing a full rebind whenever the backing
 * list changes.
 *
 * Subclasses define:
 *   • {@code long idOf(Object)}      stable identity — must match across
 *                              successive submissions for the same row
 *   • {@code Object contentOf(Object)}   content snapshot — equality
 *                              decides whether the row must be rebound
 */
public abstract class ItemDiffAdapter extends RecyclerView.Adapter {

    /** Items at the current commit point. */
    private final List items = new ArrayList();

    public ItemDiffAdapter() {
        // Must be set here, because RecyclerView refuses to change stable ids once an observer is
        // registered.
        setHasStableIds(true);
    }

    /** Stable identity for a row across submissions. */
    public abstract long idOf(Object item);

    /** Snapshot of mutable fields used for cheap equality diffing. */
    public abstract Object contentOf(Object item);

    /**
     * Submit the next version of the list. The diff against the current
     * list is computed on the calling thread and dispatched to this adapter.
     */
    public void submitItems(List list) {
        // Both lists are copied so later changes by the caller cannot alter the diff. A null list
        // counts as empty.
        final List oldItems = new ArrayList(items);
        final List newItems = list != null ? new ArrayList(list) : new ArrayList();
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldItems.size(); }
            @Override public int getNewListSize() { return newItems.size(); }
            @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                // idOf drives both the diff and getItemId, so row identity stays consistent
                // between them.
                return idOf(oldItems.get(oldPos)) == idOf(newItems.get(newPos));
            }
            @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                Object oc = contentOf(oldItems.get(oldPos));
                Object nc = contentOf(newItems.get(newPos));
                // Two null snapshots count as equal. Snapshots need a value-based equals, or every
                // row is rebound.
                if (oc == null) return nc == null;
                return oc.equals(nc);
            }
        });
        // The list is swapped before dispatch so rebinds triggered by it read the new items.
        // Because the swap and dispatch happen together, call this on the main thread.
        items.clear();
        items.addAll(newItems);
        result.dispatchUpdatesTo(this);
    }

    @Override public int getItemCount() { return items.size(); }
    @Override public long getItemId(int position) { return idOf(items.get(position)); }
}
