package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.renvaren.dmd2launcher.R;

import java.util.List;

/**
 * Grid of waypoint types showing icons only. The resource passed in goes to the superclass, while
 * rows always inflate the grid item layout.
 */
public class RecorderWaypointCatAdapter extends ArrayAdapter<WaypointTypes> {
    private final List<WaypointTypes> items;

    public RecorderWaypointCatAdapter(@NonNull Context context, int resource, @NonNull List<WaypointTypes> objects) {
        super(context, resource, objects);
        this.items=objects;
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        RecorderWaypointCatAdapter.ViewHolder holder;

        // The holder is cached in the tag so recycled cells skip the view lookup.
        if (convertView == null) {
            holder = new RecorderWaypointCatAdapter.ViewHolder();

            convertView = View.inflate(getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, null);

            holder.sensorIcon = convertView.findViewById(R.id.application_icon);

            convertView.setTag(holder);
        } else {
            holder = (RecorderWaypointCatAdapter.ViewHolder) convertView.getTag();
        }

        // getIcon must be a drawable resource id, because it is passed straight to
        // setImageResource.
        holder.sensorIcon.setImageResource(items.get(position).getIcon());


        return convertView;
    }

    static class ViewHolder {
        AppCompatImageView sensorIcon;
    }
}
