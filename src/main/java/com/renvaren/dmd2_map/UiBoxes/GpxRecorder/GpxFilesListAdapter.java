/*
 * Fills list rows with a file's name and an icon showing whether the map's GPX manager currently
 * holds that file, and a tap on the icon switches it. Each getView call checks the manager's file
 * list to choose the icon. It then installs a click listener that checks the same list again at
 * tap time and either queues the file for removal or loads it as a recording. The icon is swapped
 * at once rather than after the manager changes. Rows are recycled through a ViewHolder kept in
 * each row view's tag.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

import java.io.File;
import java.util.List;

public class GpxFilesListAdapter extends ArrayAdapter<File> {

    /**
     * Same list handed to the ArrayAdapter superclass; rows are read from it by position.
     */
    private final List<File> items;
    private final int mResource;
    private final MapInstance mapInstance;

    public GpxFilesListAdapter(@NonNull Context context, int resource, List<File> items, MapInstance mapInstance) {
        super(context, resource, items);
        mResource = resource;
        this.items = items;
        this.mapInstance=mapInstance;
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        // convertView which is recyclable view
        View currentItemView;

        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row view is first inflated.
        if(convertView == null) {
            // Create a new view for row
            // of listView if convertView is null
            holder = new ViewHolder();
            currentItemView = View.inflate(getContext(), mResource, null);
            holder.countryName = currentItemView.findViewById(R.id.app_name);
            holder.waypoint_icon = currentItemView.findViewById(R.id.waypoint_icon);
            currentItemView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            currentItemView = convertView;
        }

        // Set the text of name on TextView
        holder.countryName.setText(items.get(position).getName());

        if(mapInstance.getGpxManager().getGpxFiles().contains(items.get(position))) {
            holder.waypoint_icon.setImageResource(R.drawable.gpx_show_icon);
        }else {
            holder.waypoint_icon.setImageResource(R.drawable.gpx_hide_icon);
        }

        // holder is assigned in both branches and so is not effectively final; this copy lets the
        // lambda capture it.
        ViewHolder finalHolder = holder;
        // The listener is replaced on every call, so a recycled row acts on its current position
        // rather than the one it was first bound to.
        holder.waypoint_icon.setOnClickListener(v -> {
            if(mapInstance.getGpxManager().getGpxFiles().contains(items.get(position))) {
                finalHolder.waypoint_icon.setImageResource(R.drawable.gpx_hide_icon);
                mapInstance.getGpxManager().queueDeleteGpxActionByFile(items.get(position));
            }
            else{
                finalHolder.waypoint_icon.setImageResource(R.drawable.gpx_show_icon);
                mapInstance.getGpxManager().loadGpx(items.get(position), GpxFile.gpxType.recording,false);
            }
        });
        return currentItemView;
    }
    static class ViewHolder{
        AppCompatTextView countryName;
        AppCompatImageView waypoint_icon;

    }

}
