/*
 * Shows recorder tracks in a list: each row gets the track's title and a circle drawable tinted
 * with the track's colour. Rows are recycled through convertView, with the found child views
 * cached in a ViewHolder stored as the row's tag.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderTrack;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.R;

import java.util.List;

public class RecorderTrackAdapter extends ArrayAdapter<EntityRecorderTrack> {

    private final int mResource;
    private final List<EntityRecorderTrack> items;

    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView waypoint_icon;
    }

    public RecorderTrackAdapter(Context context, int resource, List<EntityRecorderTrack> items) {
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
        // A null convertView means there is no row to reuse, so a new one is inflated from the
        // layout id given to the constructor; a reused row is read back through the tag set here.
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

        holder.waypoint_icon.setImageResource(R.drawable.gpx_track_color_circle);
        // SRC_IN keeps the circle's shape and replaces its colour with the one
        // GpxUtils.GetColorInt derives from the stored colour. The tint is set on every bind, so a
        // recycled row does not keep the previous track's colour.
        holder.waypoint_icon.setColorFilter(GpxUtils.GetColorInt(items.get(position).getColor(),100f), PorterDuff.Mode.SRC_IN);

        return rowView;
    }
}
