/*
 * RecyclerView adapter that lists POI types, each row with an icon, a name and a visibility
 * switch, and lets the user reorder rows by dragging through the SorterMoveCallback contract. It
 * works directly on the list passed in, so swaps and order changes are seen by whoever shares that
 * list. Toggling a switch stores that type's state in map preferences and, when POI auto-loading
 * on track is enabled, reloads the track POIs. Moving a row rewrites the stored order of every
 * entry. Row clicks go to an optional ItemClickListener.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

import java.util.Collections;
import java.util.List;

public class SortRecyclerPOI extends RecyclerView.Adapter<SortRecyclerPOI.ViewHolder> implements SorterMoveCallback.ItemTouchHelperContract{
    private final MapInstance mapInstance;
    /**
     * This is the caller's list, not a copy; onRowMoved reorders it in place.
     */
    private final List<POIsTypes> poiEntries;
    private final LayoutInflater mInflater;
    /**
     * Optional; stays null until setClickListener is called, and onClick skips it while null.
     */
    private ItemClickListener mClickListener;

    public SortRecyclerPOI(MapInstance mapInstance, List<POIsTypes> poiEntries ) {
        this.mInflater = LayoutInflater.from(mapInstance.getContext());
        this.poiEntries = poiEntries;
        this.mapInstance=mapInstance;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        AppCompatImageView icon;
        AppCompatTextView name;
        SwitchMaterial materialSwitch;
        ConstraintLayout rowEntry;


        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_resource);
            name = itemView.findViewById(R.id.menu_item_name);
            materialSwitch = itemView.findViewById(R.id.visible);
            rowEntry = itemView.findViewById(R.id.main_view);

            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // onBindViewHolder calls setChecked on recycled rows, which also fires this
                // listener. Only a pressed switch counts as a user change, so rebinding never
                // overwrites an entry's stored state.
                if(buttonView.isPressed()){
                    POIsTypes poIsTypes = poiEntries.get(getBindingAdapterPosition());
                    poIsTypes.setState(mapInstance.getPreferencesManagerMap().getMapPreferences(),isChecked);
                    // The POIs are reloaded only when auto-loading on track is enabled; otherwise
                    // the new state is just stored.
                    if(mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack()){
                        mapInstance.getGpxManager().reloadTrackPOI();
                    }
                }
            });

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects any moves made since the row was
            // bound.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    @NonNull
    @Override
    public SortRecyclerPOI.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.gpxbox_settings_poi_sort_item, parent, false);
        return new SortRecyclerPOI.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SortRecyclerPOI.ViewHolder holder, int position) {
        // For any position below the list size, the modulo leaves the index unchanged, for example
        // 3 % 5 = 3.
        Drawable themeDrawable = poiEntries.get(position % poiEntries.size()).getIcon();
        String name = poiEntries.get(position %poiEntries.size()).getName();
        holder.icon.setImageDrawable(themeDrawable);
        holder.name.setText(name);
        // Called while the switch is not pressed, so the listener above ignores this update.
        holder.materialSwitch.setChecked(poiEntries.get(position).getState());
    }

    @Override
    public int getItemCount() {
        return poiEntries.size();
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition){
        // The entry moves one step at a time by adjacent swaps, shifting the others by one. For
        // example, moving from 1 to 3 on [A,B,C,D] swaps (1,2) then (2,3), giving [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(poiEntries, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(poiEntries, i, i - 1);
            }
        }
        // The list is already reordered when this is called, so the move animation matches the
        // data.
        notifyItemMoved(fromPosition, toPosition);
        //Store the new order of every entry
        for(int j=0;j<poiEntries.size();j++){
            // Each stored order equals the index, so after any move the orders run 0..n-1 in row
            // order.
            poiEntries.get(j).setOrder(mapInstance.getPreferencesManagerMap().getMapPreferences(),j);
        }
    }

    @Override
    public void onRowSelected(SortRecyclerPOI.ViewHolder myViewHolder) {
        // Highlights the row while it is being dragged.
        myViewHolder.rowEntry.setBackgroundResource(R.drawable.global_box_contour_thick_selected);
    }

    @Override
    public void onRowClear(SortRecyclerPOI.ViewHolder myViewHolder) {
        // Restores the normal outline when the drag ends.
        myViewHolder.rowEntry.setBackgroundResource(R.drawable.global_box_contour_thick_unselected);
    }

    public POIsTypes getItem(int id) {
        // Uses the same modulo indexing as binding; an empty list makes the modulo throw
        // ArithmeticException.
        return poiEntries.get(id%poiEntries.size());
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
