/*
 * Shows POI categories as rows with an icon, a name and a visibility switch, and lets the user
 * reorder them by dragging. The adapter edits the list passed to the constructor in place, so
 * switch toggles and moves change those same entries. A toggle by the user stores the new state in
 * the map preferences. A move rewrites every entry's order into the preferences. Either may
 * trigger a recheck of POI categories when auto-loading on track is on, and both reset the
 * automatic POI search. Drag highlighting arrives through onRowSelected and onRowClear from the
 * move callback contract.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.Collections;
import java.util.List;

public class SortRecyclerPOI extends RecyclerView.Adapter<SortRecyclerPOI.ViewHolder>  implements SorterMoveCallback.ItemTouchHelperContract {

    /**
     * Holds the caller's list itself rather than a copy, so swaps and state changes made here are
     * visible to whoever owns it.
     */
    private final List<POIsTypes> poiEntries;
    private final LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private final MapInstance mapInstance;

    public SortRecyclerPOI(MapInstance mapInstance, List<POIsTypes> myPois) {
        this.mInflater = LayoutInflater.from(mapInstance.getContext());
        this.poiEntries = myPois;
        this.mapInstance = mapInstance;
    }


    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.gpxbox_settings_poi_sort_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The modulo keeps the index inside the list. For a list of 5, position 7 would read entry
        // 2, though getItemCount keeps positions below the size anyway.
        Drawable icon = poiEntries.get(position%poiEntries.size()).getIcon();
        String txt = poiEntries.get(position%poiEntries.size()).getName();
        holder.icon.setImageDrawable(icon);
        holder.name.setText(txt);
        holder.materialSwitch.setChecked(poiEntries.get(position).getState());

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return poiEntries.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ConstraintLayout rowEntry;
        AppCompatImageView icon;
        AppCompatTextView name;
        MaterialSwitch materialSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_resource);
            name = itemView.findViewById(R.id.menu_item_name);
            materialSwitch = itemView.findViewById(R.id.visible);
            rowEntry = itemView.findViewById(R.id.main_view);
            // Only presses by the user change the stored state, because setChecked during binding
            // also fires this listener with isPressed false. The automatic POI reset below runs on
            // every change, including those from binding.
            materialSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                if(compoundButton.isPressed()){
                    // getBindingAdapterPosition maps the holder to the entry it currently shows,
                    // which stays correct after rows have been moved.
                    poiEntries.get(getBindingAdapterPosition()).setState(mapInstance.getPreferencesManagerMap().getMapPreferences(),b);
                    if(mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack())
                        mapInstance.getGpxManager().recheckPOICats();
                }
                mapInstance.getLocationsManager().getPoiSearchManager().resetAutoPOI();
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are dropped until setClickListener supplies a listener.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        mapInstance.getLocationsManager().getPoiSearchManager().resetAutoPOI();
        // Adjacent swaps shift every entry between the two positions by one. Moving 1 to 3 swaps
        // (1,2) and then (2,3), so the entries that were at 2 and 3 end up at 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(poiEntries, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(poiEntries, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        // After the reorder, each entry's index is written as its order, so the stored order
        // matches the order on screen.
        for (int i = 0; i < poiEntries.size(); i++) {
            poiEntries.get(i).setOrder(mapInstance.getPreferencesManagerMap().getMapPreferences(),i);
            if(mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack())
                mapInstance.getGpxManager().recheckPOICats();
        }
    }


    /**
     * Called through the move callback when a drag starts. The row keeps the thick selected
     * outline until onRowClear puts back the unselected one.
     */
    @Override
    public void onRowSelected(SortRecyclerPOI.ViewHolder myViewHolder) {
        myViewHolder.rowEntry.setBackgroundResource(R.drawable.global_box_contour_thick_selected);
    }

    @Override
    public void onRowClear(SortRecyclerPOI.ViewHolder myViewHolder) {
        myViewHolder.rowEntry.setBackgroundResource(R.drawable.global_box_contour_thick_unselected);
    }

    // convenience method for getting data at click position
    public POIsTypes getItem(int id) {
        return poiEntries.get(id%poiEntries.size());
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented by callers to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
