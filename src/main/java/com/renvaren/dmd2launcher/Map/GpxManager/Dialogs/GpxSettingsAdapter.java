/*
 * An ArrayAdapter that shows GpxSettingsData entries as rows with a name and an icon, using the
 * fixed layout list_line_icon_text, whatever resource id is passed in. Each row's background is
 * chosen by orientation once, when the row is inflated. On ultra-wide landscape screens every bind
 * sets the text and icon to 60.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.util.List;

public class GpxSettingsAdapter extends ArrayAdapter<GpxSettingsData> {
    private final List<GpxSettingsData> layerData;

    /**
     * The list goes to ArrayAdapter and is also kept as layerData, so counts and items come from
     * the same list.
     */
    public GpxSettingsAdapter(@NonNull Context context, int resource, List<GpxSettingsData> mapLayersRootData) {
        super(context, resource, mapLayersRootData);
        this.layerData = mapLayersRootData;
    }

    @Override
    public int getCount() {
        return layerData.size();
    }

    @NonNull
    @Override
    public GpxSettingsData getItem(int position) {
        return layerData.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row;
        final ViewHolder holder;

        if (null == convertView) {
            holder = new ViewHolder();
            row = View.inflate(getContext(), R.layout.list_line_icon_text, null);
            holder.layerName = row.findViewById(R.id.layer_name);
            holder.layerIcon = row.findViewById(R.id.layer_icon);
            holder.main_root = row.findViewById(R.id.widget_list_line_linear_layout);

            // The background is set only at inflation; recycled rows keep it, because all rows in
            // this adapter look the same.
            if (row.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
            } else {
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_closed_connect);
            }
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        //Adjust view depending on size
        if(Screen.isUltraWideLandscape(row.getContext())){
            // The 60 values are raw pixels, not dp, for both the text height and the icon bounds.
            // They are applied on every bind and never undone for other screens.
            holder.layerName.setHeight(60);
            holder.layerIcon.setMaxHeight(60);
            holder.layerIcon.setMinimumHeight(60);
            holder.layerIcon.setMinimumWidth(60);
            holder.layerIcon.setMaxWidth(60);
        }
        // Text and icon are refreshed on every bind, because a recycled row may have shown another
        // entry before.
        holder.layerName.setText(layerData.get(position).getLayerName());
        holder.layerIcon.setImageDrawable(layerData.get(position).getLayerIcon());

        return row;
    }

    static class ViewHolder {
        AppCompatTextView layerName;
        AppCompatImageView layerIcon;
        LinearLayout main_root;
    }
}
