/*
 * Lists every menu entry, including hidden ones, with a switch for each entry's visibility, and
 * lets the user drag rows to reorder them. Visibility is stored per entry type under
 * "menu_visibility_<type>", and the order is stored as "MenuPosition_<index>" keys. After each
 * change, the controller's menu is told to reorderMenu. MoveCallback calls onRowMoved,
 * onRowSelected and onRowClear during a drag.
 */
package com.renvaren.dmd2launcher.Menu.MenuEditor;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.Collections;
import java.util.List;

public class SortRecycler extends RecyclerView.Adapter<SortRecycler.ViewHolder> implements MoveCallback.ItemTouchHelperContract {

    private final LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Drag moves swap elements in this list in place.
     */
    private final List<MenuEntry> menuEntries;
    private final ModulesController modulesController;

    public SortRecycler(ModulesController modulesController) {
        this.mInflater = LayoutInflater.from(modulesController.getContext());
        this.menuEntries = modulesController.getMenu().getMenuEntriesNonFiltered();
        this.modulesController = modulesController;
    }

    @NonNull
    @Override
    public SortRecycler.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.menu_sorter_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SortRecycler.ViewHolder holder, int position) {
        // For any position below the list size, the modulo leaves the index unchanged. For
        // example, position 3 of 7 reads index 3.
        Drawable icon = menuEntries.get(position % menuEntries.size()).getIcon();
        String name = menuEntries.get(position % menuEntries.size()).getName();
        holder.icon.setImageDrawable(icon);
        holder.name.setText(name);
        // Recycled holders may carry the settings row's tint or its hidden, disabled switch, so
        // every bind first resets them.
        holder.icon.clearColorFilter();
        holder.materialSwitch.setEnabled(true);
        holder.materialSwitch.setVisibility(View.VISIBLE);
        // An entry with no stored preference shows as visible.
        holder.materialSwitch.setChecked(modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("menu_visibility_" + menuEntries.get(position).getViewType().name(), true));
        // Settings and exit entries are always visible and cannot be toggled
        if (menuEntries.get(position).getViewType().name().equals("settings")) {
            TypedValue typedValue = new TypedValue();
            // Tints the settings icon with the colour resolved from the theme's IconMain
            // attribute.
            modulesController.getContext().getTheme().resolveAttribute(com.renvaren.dmd2launcher.R.attr.IconMain, typedValue, true);
            holder.icon.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
            holder.materialSwitch.setChecked(true);
            holder.materialSwitch.setEnabled(false);
            holder.materialSwitch.setVisibility(View.INVISIBLE);
        }
        if (menuEntries.get(position).getViewType().name().equals("exit")){
            holder.materialSwitch.setChecked(true);
            holder.materialSwitch.setEnabled(false);
            holder.materialSwitch.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return menuEntries.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AppCompatImageView icon;
        AppCompatTextView name;
        MaterialSwitch materialSwitch;
        ConstraintLayout rowEntry;
        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_resource);
            name = itemView.findViewById(R.id.menu_item_name);
            materialSwitch = itemView.findViewById(R.id.visible);
            rowEntry = itemView.findViewById(R.id.main_view);
            // isPressed filters out the setChecked calls made during binding, so only user taps
            // are written. Comparing with the stored value skips writes that would change nothing.
            materialSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                if (compoundButton.isPressed() && modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("menu_visibility_" + menuEntries.get(getBindingAdapterPosition()).getViewType().name(), true) != b) {
                    modulesController.getPreferencesHelper().getPreferencesProfile().edit().putBoolean("menu_visibility_" + menuEntries.get(getBindingAdapterPosition()).getViewType().name(), b).apply();
                    // The menu rebuilds from the updated visibility preference.
                    modulesController.getMenu().reorderMenu();
                }
            });

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    /**
     * Moves one element by a chain of adjacent swaps. For example, moving from 1 to 4 swaps (1,2),
     * (2,3) and (3,4), so the dragged entry lands at 4 and entries 2 to 4 shift up by one.
     */
    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(menuEntries, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(menuEntries, i, i - 1);
            }
        }

        // Notifies RecyclerView after the list has changed so the animation matches the data.
        notifyItemMoved(fromPosition, toPosition);

        // Persist the new order of all entries
        for ( int i = 0; i < menuEntries.size(); i++){
            // Rewrites the key for every index, not only the moved range, so the stored order
            // always mirrors the full list. Each key is applied in its own edit.
            modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("MenuPosition_" + i , menuEntries.get(i).getViewType().name()).apply();
        }


        // Runs after the new order is written, so the menu rebuilds from the updated positions.
        modulesController.getMenu().reorderMenu();
    }

    @Override
    public void onRowSelected(ViewHolder myViewHolder) {
        // Highlights the row while it is being dragged. onRowClear restores the normal outline
        // when the drag ends.
        myViewHolder.rowEntry.setBackgroundResource(R.drawable.global_box_contour_thick_selected);
    }

    @Override
    public void onRowClear(ViewHolder myViewHolder) {
        myViewHolder.rowEntry.setBackgroundResource(R.drawable.global_box_contour_thick_unselected);
    }
    
    public MenuEntry getItem(int id) {
        // Wraps the id around the list size. For example, with 7 entries, id 9 returns entry 2.
        return menuEntries.get(id % menuEntries.size());
    }
    
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
