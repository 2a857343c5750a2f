package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.R;

import java.util.List;

/**
 * Lists waypoints with a show/hide toggle and the waypoint's own icon.
 */
public class GpxWaypointsAdapter extends ArrayAdapter<GpxWaypoint> {

    private final int mResource;
    private final List<GpxWaypoint> items;

    //Constructor
    public GpxWaypointsAdapter(Context context, int resource, List<GpxWaypoint> items) {
        super(context, resource, items);
        mResource = resource;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int pos, View inView, @NonNull ViewGroup parent) {

        // The ViewHolder will buffer the assess to the individual fields of the row
        // layout
        ViewHolder holder;

        // Recycle existing view if passed as parameter
        // This will save memory and time on Android
        // This only works if the base layout for all classes are the same
        View rowView = inView;
        if (rowView == null) {

            holder = new ViewHolder();
            // Inflate the custom row layout from your XML.
            View view = View.inflate(getContext(), mResource, null);
            // get the reference of the each components of the row.
            holder.countryName = view.findViewById(R.id.app_name);
            holder.show_hide = view.findViewById(R.id.app_icon);
            // Unlike the file, track and route rows, this layout must also hold waypoint_icon.
            holder.waypoint_icon = view.findViewById(R.id.waypoint_icon);

            // the setTag is used to store the data within this row
            view.setTag(holder);
            rowView = view;
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // No range or null check is made, so pos must index an existing waypoint.
        if(items.get(pos).getState()) {
            holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_show_icon));
        }else{
            holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_hide_icon));
        }

        holder.countryName.setText(items.get(pos).getTitle());
        ViewHolder finalHolder = holder;
        // Set anew on every binding, so a recycled row toggles the item at its current position.
        holder.show_hide.setOnClickListener(view -> {
            // Unlike files, tracks and routes, the state is flipped on the waypoint itself, with
            // no manager or owning file involved. The icon is then read from the new state.
            items.get(pos).setState(!items.get(pos).getState());
            if (items.get(pos).getState()) {
                finalHolder.show_hide.setImageDrawable(AppCompatResources.getDrawable(finalHolder.show_hide.getContext(), R.drawable.gpx_show_icon));
            } else {
                finalHolder.show_hide.setImageDrawable(AppCompatResources.getDrawable(finalHolder.show_hide.getContext(), R.drawable.gpx_hide_icon));
            }
        });
        // Set on every binding, so a recycled row never keeps a previous waypoint's icon.
        holder.waypoint_icon.setImageResource(GpxUtils.ReturnDrawableWaypointUser(items.get(pos).getIcon()));
        return rowView;
    }
    // The ViewHolder avoids unnecessary calls have access
// to each of the individual row controls (UI elements)

    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView show_hide;
        AppCompatImageView waypoint_icon;
    }
}
