/*
 * Shows one row per POI type, with its icon, its name and a switch, and keeps each switch's state
 * as a boolean in the map preferences under "trip_planner_poi_" plus the type's name, defaulting
 * to false. onBindViewHolder reads that flag into the switch, and the switch listener set up in
 * ViewHolder writes it back. Two items with the same name therefore share one flag. Row clicks and
 * long clicks go to listeners set after construction, passing the row's adapter position; while a
 * listener is unset, its events are ignored.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.POIsTypes;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class POIfavAdapter extends RecyclerView.Adapter<POIfavAdapter.ViewHolder>
{
    private final List<POIsTypes> items;
    private final MapInstance mapInstance;
    private final LayoutInflater mInflater;
    /**
     * Layout resource inflated for every row; it must contain the app_name, app_icon,
     * enable_switch and widget_list_line_linear_layout ids that ViewHolder looks up.
     */
    private final int mResource;
    private ItemClickListener mClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    // data is passed into the constructor
    POIfavAdapter(Context context, int resource, List<POIsTypes> data_items, MapInstance mapInstance) {
        mInflater = LayoutInflater.from(context);
        this.mResource=resource;
        this.items=data_items;
        this.mapInstance=mapInstance;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = mInflater.inflate(mResource, parent, false);
        view.setHapticFeedbackEnabled(false);
        return new ViewHolder(view);
    }

    // binds the data to the views in the layout of each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.waypointIcon.setImageDrawable(items.get(position).getIcon());
        holder.waypointName.setText(items.get(position).getName());
        // The stored flag decides the switch state on every bind, so a recycled row never shows
        // the previous item's state.
        holder.waypointSwitch.setChecked(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("trip_planner_poi_"+items.get(position).getName(),false));
    }

    // total number of rows
    @Override
    public int getItemCount()
    {
        return items.size();
    }

    // convenience method for getting data in each row
    POIsTypes getItem(int id)
    {
        return items.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener)
    {
        this.mClickListener = itemClickListener;
    }

    void setLongClickListener(OnItemLongClickListener itemLongClickListener)
    {
        this.onItemLongClickListener = itemLongClickListener;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View. OnClickListener, View.OnLongClickListener
    {
        AppCompatTextView waypointName;
        AppCompatImageView waypointIcon;
        LinearLayout main_root;
        MaterialSwitch waypointSwitch;


        ViewHolder(View itemView)
        {
            super(itemView);
            itemView.setHapticFeedbackEnabled(false);

            waypointName = itemView.findViewById(R.id.app_name);
            waypointIcon = itemView.findViewById(R.id.app_icon);
            waypointSwitch = itemView.findViewById(R.id.enable_switch);
            // Every row starts with the unselected background; nothing in this adapter changes it
            // later.
            main_root=itemView.findViewById(R.id.widget_list_line_linear_layout);
            main_root.setHapticFeedbackEnabled(false);
            main_root.setBackgroundResource(R.drawable.global_line_unselected);

            // only user-initiated toggles are stored
            waypointSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // setChecked in onBindViewHolder also fires this listener, but isPressed is false
                // then. Without this check, binding a row would write its stored value back, or
                // write one item's value under another item's key while views are recycled.
                if(buttonView.isPressed())
                {
                    // The key is rebuilt from the current binding position at toggle time, so it
                    // follows whatever item the recycled row shows now.
                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("trip_planner_poi_"+items.get(getBindingAdapterPosition()).getName(),isChecked).apply();
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view)
        {
            if (onItemLongClickListener != null) {
                onItemLongClickListener.onItemLongClick(getBindingAdapterPosition());
            }
            // Returning true consumes the long press even when no listener is set, so no normal
            // click follows it.
            return true;
        }

    }

    // callback for click events on a row
    public interface ItemClickListener
    {
        void onItemClick(View view, int position);
    }

    // callback for long click events on a row
    public interface OnItemLongClickListener
    {
        void onItemLongClick(int position);
    }
}
