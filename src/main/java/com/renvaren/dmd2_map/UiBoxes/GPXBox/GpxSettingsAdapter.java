package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.R;

import java.util.List;

/**
 * Shows each GPX settings entry as a row with a name and an icon.
 */
public class GpxSettingsAdapter extends ArrayAdapter<GpxSettingsData> {

    private final List<GpxSettingsData> layerData;

    //Constructor
    public GpxSettingsAdapter(Context context, int resource, List<GpxSettingsData> mapLayersRootData) {
        // The resource goes only to the base class; rows are always inflated from
        // map_layers_root_line below.
        super(context, resource, mapLayersRootData);
        layerData = mapLayersRootData;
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
        // Rows come from map_layers_root_line regardless of the constructor's resource, so that
        // layout must hold layer_name and layer_icon.
        if (rowView == null) {

            holder = new ViewHolder();
            // Inflate the custom row layout from your XML.
            View view = View.inflate(getContext(), R.layout.map_layers_root_line, null);
            // get the reference of the each components of the row.
            holder.layerName = view.findViewById(R.id.layer_name);
            holder.layerIcon = view.findViewById(R.id.layer_icon);

            // the setTag is used to store the data within this row
            view.setTag(holder);
            rowView = view;
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // No range check is made, so pos must index an existing entry.
        holder.layerName.setText(layerData.get(pos).getLayerName());
        holder.layerIcon.setImageDrawable(layerData.get(pos).getLayerIcon());
        return rowView;
    }

    // The ViewHolder avoids unnecessary calls have access
// to each of the individual row controls (UI elements)

    static class ViewHolder {
        AppCompatTextView layerName;
        AppCompatImageView layerIcon;
    }
}
