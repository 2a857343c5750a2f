/*
 * Shows a grid of waypoint type icons, one per WaypointTypes entry, drawing only each entry's
 * icon; its symbol text is not used here.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.renvaren.dmd2_map.R;

import java.util.List;

public class RecorderWaypointCatAdapter extends ArrayAdapter<WaypointTypes> {

    private final List<WaypointTypes> items;

    static class ViewHolder {
        AppCompatImageView sensorIcon;
    }

    public RecorderWaypointCatAdapter(Context context, int resource, List<WaypointTypes> items) {
        super(context, resource, items);
        this.items = items;
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // The ViewHolder will buffer the access to the individual fields of the row
        // layout

        ViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            // Inflate the card
            holder = new ViewHolder();
            // The layout is fixed here; the resource passed to the constructor only reaches the
            // superclass.
            rowView = View.inflate(getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, null);

            holder.sensorIcon = rowView.findViewById(R.id.application_icon);
            rowView.setTag(holder);

        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        // getIcon() is used as a drawable resource id and is set anew on each bind, so recycled
        // cells show the right icon.
        holder.sensorIcon.setImageResource(items.get(position).getIcon());

        return rowView;
    }
}
