/*
 * Shows each MenuEntry icon in a RecyclerView item and reports taps to one ItemClickListener with
 * the holder's adapter position. Item width is the parent's width divided by the entry count,
 * measured when holders are created. resizeHolderViews measures once more, applies the width to
 * every bound holder, and that width overrides the first one for later binds.
 */
package com.renvaren.dmd2launcher.NEW.Menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    /**
     * Menu passes in its own entry list, so positions here match Menu's selectedPosition.
     */
    public List<MenuEntry> entries;
    private ItemClickListener mClickListener;
    private final LayoutInflater mInflater;
    /**
     * Per-item width taken when a holder is created; e.g. a 1000 px parent with five entries gives
     * 200.
     */
    private int viewWidthInit = 0;
    /**
     * Stays zero until resizeHolderViews runs; once nonzero it takes priority over viewWidthInit
     * and is not recomputed.
     */
    private int viewWidthOnHide = 0;
    /**
     * Each bound holder is appended here so resizeHolderViews can reach it.
     */
    private List<ViewHolder> holders;
    /**
     * Saved in onCreateViewHolder; resizeHolderViews reads its width.
     */
    private ViewGroup parent;

    // data is passed into the constructor
    public MenuAdapter(Context context, List<MenuEntry> entries) {
        this.mInflater = LayoutInflater.from(context);
        this.entries = entries;

    }

    // inflates the entry layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;

        View view = mInflater.inflate(R.layout.main_menu_entry_2022, parent, false);
        // Integer division drops the remainder, e.g. 1003 px / 5 gives 200.
        viewWidthInit = parent.getWidth() / entries.size();

        return new ViewHolder(view);
    }

    // binds the icon to each entry and sizes it evenly
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.entryIcon.setImageDrawable(entries.get(position).getIcon());
        int width = viewWidthOnHide != 0 ? viewWidthOnHide : viewWidthInit;
        // The same value for min and max fixes the item width exactly.
        holder.itemBox.setMinWidth(width);
        holder.itemBox.setMaxWidth(width);

        if (holders == null) {
            holders = new ArrayList<>();
        }

        holders.add(holder);
    }

    // total number of entries
    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Reads parent and holders, so it needs onCreateViewHolder and onBindViewHolder to have run
     * first.
     */
    public void resizeHolderViews() {
        if (viewWidthOnHide == 0) {
            viewWidthOnHide = (parent.getWidth() / entries.size());

            for (ViewHolder holder : holders) {
                holder.itemBox.setMinWidth(viewWidthOnHide);
                holder.itemBox.setMaxWidth(viewWidthOnHide);
            }
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView entryIcon;
        ConstraintLayout itemBox;

        ViewHolder(View itemView) {
            super(itemView);
            entryIcon = itemView.findViewById(R.id.icon_resource);
            itemBox = itemView.findViewById(R.id.menu_entry_back);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the tapped view and this holder's current adapter position to the listener,
            // if one is set.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the menu implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
