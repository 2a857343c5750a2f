package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.R;

import java.util.List;

/**
 * Lists recorded waypoints, each row showing its title and the icon for its symbol.
 */
public class RecorderWaypointAdapter extends ArrayAdapter<EntityRecorderWaypoint> {
    private final int mResource;
    private final List<EntityRecorderWaypoint> items;

    public RecorderWaypointAdapter(@NonNull Context context, int resource, @NonNull List<EntityRecorderWaypoint> objects) {
        super(context, resource, objects);
        this.mResource=resource;
        this.items=objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        // A recycled row already carries its holder as the tag. Only fresh rows are inflated and
        // looked up.
        if (convertView == null) {
            holder = new RecorderWaypointAdapter.ViewHolder();

            convertView = View.inflate(getContext(), this.mResource, null);

            holder.countryName = convertView.findViewById(R.id.layer_name);
            holder.waypoint_icon = convertView.findViewById(R.id.layer_icon);

            convertView.setTag(holder);
        } else {
            holder = (RecorderWaypointAdapter.ViewHolder) convertView.getTag();
        }


        holder.countryName.setText(items.get(position).getTitle());
        // The icon comes from the waypoint's symbol on every bind, so a recycled row never keeps
        // another waypoint's icon.
        holder.waypoint_icon.setImageResource(GpxUtils.ReturnDrawableWaypointUser(items.get(position).getSymbol()));
        return convertView;
    }

    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView waypoint_icon;
    }
}
