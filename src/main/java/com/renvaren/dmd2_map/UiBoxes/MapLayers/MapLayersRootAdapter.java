/*
 * Fills each row of the layers menu with a layer's name and icon from MapLayersRootData. Rows are
 * recycled through a ViewHolder stored in the view's tag, so findViewById runs only when a row is
 * first inflated.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.R;

import java.util.List;

public class MapLayersRootAdapter extends ArrayAdapter<MapLayersRootData> {

    private final List<MapLayersRootData> layerData;

    public MapLayersRootAdapter(Context context, int resource, List<MapLayersRootData> mapLayersRootData) {
        super(context, resource, mapLayersRootData);
        layerData = mapLayersRootData;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated with no parent, so its layout parameters are not taken from the
            // list.
            convertView = View.inflate(getContext(), R.layout.map_layers_root_line, null);

            holder.layerName =  convertView.findViewById(R.id.layer_name);
            holder.layerIcon =  convertView.findViewById(R.id.layer_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Text and icon are rebound on each call, because a recycled row may still show another
        // layer.
        holder.layerName.setText(layerData.get(position).getLayerName());

        holder.layerIcon.setImageDrawable(layerData.get(position).getLayerIcon());
        return convertView;
    }

    static class ViewHolder {
        AppCompatImageView layerIcon;
        AppCompatTextView layerName;
    }
}
