/*
 * Shows the menu entries as icon tiles in a RecyclerView and sizes each tile so that a set number
 * of tiles fills the parent along the scroll axis. onCreateViewHolder stores the parent and
 * computes the tile size. onBindViewHolder applies that size and records each bound holder in a
 * set. resizeHolderViews later recomputes the size from the laid-out parent and pushes it to every
 * recorded holder. Clicks reach ItemClickListener with the holder's adapter position.
 */
package com.renvaren.dmd2launcher.Menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    /**
     * Tile extent along the scroll axis: a width when horizontal, a height when vertical. It is
     * set in onCreateViewHolder and replaced by resizeHolderViews.
     */
    private int viewWidthInit = 0;
    /**
     * Working value for resizeHolderViews, copied into viewWidthInit once all holders are resized.
     */
    private int viewWidthOnHide = 0;

    private final LayoutInflater mInflater;
    public List<MenuEntry> entries;
    private ItemClickListener mClickListener;
    /**
     * Null until the first holder is created, which isLaidOut and resizeHolderViews both check
     * before they measure.
     */
    private ViewGroup parent;
    /**
     * When true, the tile size comes from the parent's height and is applied as min/max height
     * instead of width.
     */
    private boolean vertical;

    public MenuAdapter(Context context, List<MenuEntry> entries, boolean vertical) {
        this.mInflater = LayoutInflater.from(context);
        this.entries = entries;
        this.vertical = vertical;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Recomputed on every holder creation. The result depends only on the parent's current
        // size, so later holders may get a different value if the parent has been measured since.
        this.parent = parent;
        View view = mInflater.inflate(R.layout.menu_entry, parent, false);
        if (!vertical) {
            // In landscape all entries share the axis. For example, a width of 1000 with 5 entries
            // gives tiles of 200.
            if (view.getContext().getResources().getBoolean(com.renvaren.dmd2launcher.R.bool.is_landscape)) {
                viewWidthInit = parent.getWidth() / entries.size();
            } else {
                // In portrait at most four tiles are visible at once. For example, 1000 / 4 gives
                // 250, and any further entries scroll.
                if (entries.size() > 3) {
                    viewWidthInit = parent.getWidth() / 4;
                } else {
                    // Integer division truncates, so the +1 rounds up and the tiles cover the
                    // whole axis. For example, 1000 / 3 = 333, plus 1 gives 334.
                    viewWidthInit = parent.getWidth() / entries.size()  + 1;
                }

            }
        } else {
            if (view.getContext().getResources().getBoolean(com.renvaren.dmd2launcher.R.bool.is_landscape)) {
                viewWidthInit = parent.getHeight() / entries.size();
            } else {
                if (entries.size() > 3) {
                    viewWidthInit = parent.getHeight() / 4;
                } else {
                    viewWidthInit = parent.getHeight() / entries.size()  + 1;
                }

            }
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.entryIcon.setImageDrawable(entries.get(position).getIcon());
        if (!vertical) {
            // Setting min and max to the same value pins the tile size regardless of the layout's
            // own content.
            holder.itemBox.setMinWidth((viewWidthInit));
            holder.itemBox.setMaxWidth((viewWidthInit));
        } else
        {
            holder.itemBox.setMinHeight((viewWidthInit));
            holder.itemBox.setMaxHeight((viewWidthInit));
        }
        // The set is created on first bind. A recycled holder bound again is stored once, so the
        // set holds each holder instance at most once.
        if (holders==null){
            holders = new LinkedHashSet<>();
        }
        holders.add(holder);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    private Set<ViewHolder> holders;

    /**
     * Reports whether the parent exists and has been through a layout pass, which is the same
     * condition resizeHolderViews needs to do any work.
     */
    public boolean isLaidOut(){
        return parent != null && parent.isLaidOut();
    }

    public void resizeHolderViews(){
        // Before the parent is stored or measured, its width and height would be zero, so nothing
        // is resized.
        if (parent == null || !parent.isLaidOut()){
            return;
        }

        if (!vertical) {
            if (parent.getContext().getResources().getBoolean(com.renvaren.dmd2launcher.R.bool.is_landscape)) {
                viewWidthOnHide = parent.getWidth() / entries.size()  + 1;
            } else {
                if (entries.size() > 3) {
                    // Unlike onCreateViewHolder, this path adds 1 to the four-tile size as well.
                    // With a width of 1000 the result is 251.
                    viewWidthOnHide = parent.getWidth() / 4 + 1;
                } else {
                    viewWidthOnHide = parent.getWidth() / entries.size()  + 1;
                }
            }

            for (ViewHolder holder : holders) {
                holder.itemBox.setMinWidth((viewWidthOnHide));
                holder.itemBox.setMaxWidth((viewWidthOnHide));
            }
        } else {
            if (parent.getContext().getResources().getBoolean(com.renvaren.dmd2launcher.R.bool.is_landscape)) {
                viewWidthOnHide = parent.getHeight() / entries.size()  + 1;
            } else {
                if (entries.size() > 3) {
                    viewWidthOnHide = parent.getHeight() / 4 + 1;
                } else {
                    viewWidthOnHide = parent.getHeight() / entries.size()  + 1;
                }
            }

            for (ViewHolder holder : holders) {
                holder.itemBox.setMinHeight((viewWidthOnHide));
                holder.itemBox.setMaxHeight((viewWidthOnHide));
            }
        }
        // Holders bound after this call read viewWidthInit, so they pick up the recomputed size
        // too.
        viewWidthInit = viewWidthOnHide;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AppCompatImageView entryIcon;
        ConstraintLayout itemBox;

        ViewHolder(View itemView) {
            super(itemView);
            entryIcon = itemView.findViewById(R.id.icon_resource);
            itemBox = itemView.findViewById(R.id.menu_entry_back);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Uses the position at click time, so the value stays correct after items move.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
