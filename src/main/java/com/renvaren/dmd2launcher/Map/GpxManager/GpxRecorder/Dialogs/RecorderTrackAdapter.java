package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.R;

import java.util.List;

/**
 * Lists recorder tracks, each row showing its title and a circle tinted with the track's colour.
 */
public class RecorderTrackAdapter extends ArrayAdapter<EntityRecorderTrack> {
    private final int mResource;
    private final List<EntityRecorderTrack> items;

    public RecorderTrackAdapter(@NonNull Context context, int resource, @NonNull List<EntityRecorderTrack> objects) {
        super(context, resource, objects);
        this.mResource=resource;
        this.items=objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated only when no recycled view is given. Its holder is stored as the
        // tag so later calls skip findViewById.
        if (convertView == null) {
            holder = new RecorderTrackAdapter.ViewHolder();

            convertView = View.inflate(getContext(), this.mResource, null);

            holder.countryName = convertView.findViewById(R.id.layer_name);
            holder.waypoint_icon = convertView.findViewById(R.id.layer_icon);

            convertView.setTag(holder);
        } else {
            holder = (RecorderTrackAdapter.ViewHolder) convertView.getTag();
        }


        // position indexes items directly, so items must stay the same list the adapter counts.
        holder.countryName.setText(items.get(position).getTitle());
        holder.waypoint_icon.setImageResource(R.drawable.gpx_track_color_circle);
        // SRC_IN keeps the circle's shape and replaces its colour with the track colour.
        holder.waypoint_icon.setColorFilter(GpxUtils.GetColorInt(items.get(position).getColor(),100f), PorterDuff.Mode.SRC_IN);
        return convertView;
    }

    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView waypoint_icon;
    }
}
