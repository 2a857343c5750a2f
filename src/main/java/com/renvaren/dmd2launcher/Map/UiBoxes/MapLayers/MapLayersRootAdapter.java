/*
 * Adapter that binds each MapLayersRootData to a row showing its name and icon, reusing recycled
 * rows through a ViewHolder stored in the row's tag.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;

import java.util.List;

public class MapLayersRootAdapter extends ArrayAdapter<MapLayersRootData>
{
    /**
     * The same list the caller passes to super, so changes the owner makes to it appear after
     * notifyDataSetChanged.
     */
    private final List<MapLayersRootData> layerData;

    public MapLayersRootAdapter(Context context, int textViewResourceId, List<MapLayersRootData> loadedLayerData)
    {
        super(context, textViewResourceId, loadedLayerData);
        layerData = loadedLayerData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder vh;

        // A new row is inflated and its two child views are looked up once; a recycled row gets
        // its holder back from the tag instead.
        if (convertView == null)
        {
            vh = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.list_line_icon_text, null);
            vh.layerName = convertView.findViewById(R.id.layer_name);
            vh.layerIcon = convertView.findViewById(R.id.layer_icon);
            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.layerName.setText(layerData.get(position).getLayerName());
        vh.layerIcon.setImageDrawable(layerData.get(position).getLayerIcon());

        return convertView;
    }

    static class ViewHolder
    {
        AppCompatTextView layerName;
        AppCompatImageView layerIcon;
    }
}
