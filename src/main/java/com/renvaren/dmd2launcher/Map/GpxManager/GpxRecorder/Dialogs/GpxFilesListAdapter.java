/*
 * Supplies list rows for a set of GPX files. Each row shows the file name and an icon that tells
 * whether that file is currently loaded in the map's GPX manager. Tapping the icon toggles the
 * file: a loaded file is removed from the manager's parsed tracks, and an unloaded one is loaded
 * as a recording. The adapter reads and changes the manager's shared state rather than keeping any
 * of its own.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.List;

public class GpxFilesListAdapter extends ArrayAdapter<File> {
    private final int mResource;
    private final List<File> items;

    private final MapInstance mapInstance;

    public GpxFilesListAdapter(Context context, int resource, List<File> items, MapInstance mapInstance) {
        super(context, resource, items);
        mResource = resource;
        this.items = items;
        this.mapInstance = mapInstance;
    }

    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView waypoint_icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        // Rows are inflated once and then recycled, and the holder cached in the view's tag avoids
        // repeated findViewById calls on reused rows.
        if (v == null) {
            holder = new ViewHolder();
            v = View.inflate(getContext(), mResource, null);
            holder.countryName = v.findViewById(R.id.layer_name);
            holder.waypoint_icon = v.findViewById(R.id.layer_icon);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.countryName.setText(items.get(position).getName());

        // The File in the list is compared by equality against the manager's loaded files to pick
        // the icon for this bind.
        if(mapInstance.getGpxManager().getGpxFiles().contains(items.get(position))){
            holder.waypoint_icon.setImageResource(R.drawable.gpx_show_icon);
        }else{
            holder.waypoint_icon.setImageResource(R.drawable.gpx_hide_icon);
        }


        // The listener is replaced on every bind, so a recycled row acts on its current position;
        // the icon is switched before the manager call runs.
        holder.waypoint_icon.setOnClickListener(v1 -> {

            if(mapInstance.getGpxManager().getGpxFiles().contains(items.get(position))){
                holder.waypoint_icon.setImageResource(R.drawable.gpx_hide_icon);

                // Parsed entries are matched by absolute path string and only the first match is
                // deleted; with no match the icon still changes but nothing is removed.
                for(int i=0; i < mapInstance.getGpxManager().getParsedGPXs().size(); i++){
                    if(mapInstance.getGpxManager().getParsedGPXs().get(i).getFilePath().equals(items.get(position).getAbsolutePath())){
                        mapInstance.getGpxManager().deleteGpx(mapInstance.getGpxManager().getParsedGPXs().get(i));
                        break;
                    }
                }

            }else{
                holder.waypoint_icon.setImageResource(R.drawable.gpx_show_icon);
                mapInstance.getGpxManager().loadGpx(items.get(position), GpxFile.gpxType.recording,false,false);
            }
        });
        return v;
    }
}
