/*
 * Lists recorder waypoints by title, each with the icon GpxUtils picks for the waypoint's symbol.
 * It follows the same recycle-and-tag pattern as the track adapter: rows are inflated from the
 * constructor's layout id only when convertView is null.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderWaypoint;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.R;

import java.util.List;

public class RecorderWaypointAdapter extends ArrayAdapter<EntityRecorderWaypoint> {

    private final int mResource;
    private final List<EntityRecorderWaypoint> items;

    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView waypoint_icon;
    }

    public RecorderWaypointAdapter(Context context, int resource, List<EntityRecorderWaypoint> items) {
        super(context, resource, items);

        this.mResource = resource;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // The ViewHolder will buffer the access to the individual fields of the row
        // layout

        ViewHolder holder;
        View rowView = convertView;
        // Only fresh rows need the lookups; a recycled row already has its holder as its tag.
        if (rowView == null) {
            // Inflate the card
            holder = new ViewHolder();
            rowView = View.inflate(getContext(), mResource, null);

            holder.countryName = (AppCompatTextView)rowView.findViewById(R.id.app_name);
            holder.waypoint_icon = rowView.findViewById(R.id.waypoint_icon);

            rowView.setTag(holder);

        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        holder.countryName.setText(items.get(position).getTitle());

        // The icon is reset from the symbol on every bind, so a recycled row shows the current
        // waypoint's icon rather than the last one.
        holder.waypoint_icon.setImageResource(GpxUtils.ReturnDrawableWaypointUser(items.get(position).getSymbol()));

        return rowView;
    }
}
