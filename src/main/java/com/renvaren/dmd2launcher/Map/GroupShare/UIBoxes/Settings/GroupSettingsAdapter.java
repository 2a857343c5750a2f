/*
 * Fills each row of the group settings list with a GroupSettingsData entry's name and icon, using
 * a fixed icon-and-text row layout. Rows are recycled through a ViewHolder stored in the view tag.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.Settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GroupSettingsAdapter extends ArrayAdapter<GroupSettingsData> {
    /**
     * The same list handed to ArrayAdapter, read directly by position in getView.
     */
    private final List<GroupSettingsData> layerData;

    public GroupSettingsAdapter(Context context, int resource, List<GroupSettingsData> mapLayersRootData) {
        super(context, resource, mapLayersRootData);
        this.layerData = mapLayersRootData;
    }

    @NonNull
    @Override
    public View getView(final int position, View listRowView, @NonNull ViewGroup parent) {

        final ViewHolder layerData;
        // New rows are always inflated from list_line_icon_text; the resource given to the
        // constructor only reaches the superclass.
        if (listRowView == null) {
            layerData = new ViewHolder();
            listRowView = View.inflate(getContext(), R.layout.list_line_icon_text, null);
            layerData.layerName =  listRowView.findViewById(R.id.layer_name);
            layerData.layerIcon =  listRowView.findViewById(R.id.layer_icon);

            listRowView.setTag(layerData);
        }else {

            layerData = (ViewHolder) listRowView.getTag();
        }

        // The local ViewHolder shadows this field, so the list has to be reached through
        // this.layerData.
        layerData.layerName.setText(this.layerData.get(position).getLayerName());
        layerData.layerIcon.setImageDrawable(this.layerData.get(position).getLayerIcon());

        return listRowView;
    }


    static class ViewHolder {
        AppCompatImageView layerIcon;
        AppCompatTextView layerName;
    }


}
