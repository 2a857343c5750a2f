/*
 * Renders each LocationSettingsData as a list row showing its name and icon. Rows use the
 * view-holder pattern: a new row is inflated and its child views are stored in its tag, and a
 * recycled row takes them back from the tag instead of looking them up again.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.Settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;

import java.util.List;

public class LocationSettingsAdapter extends ArrayAdapter<LocationSettingsData> {

    /**
     * The same list that is passed to the superclass; getCount and getItem read it directly.
     */
    private final List<LocationSettingsData> layerData ;

    public LocationSettingsAdapter(Context applicationContext, int resource, List<LocationSettingsData> objects) {
        super(applicationContext, resource, objects);
        layerData=objects;
    }

    static class ViewHolder {
        AppCompatTextView layerName;
        AppCompatImageView layerIcon;
        LinearLayout main_root;
    }

    @Override
    public int getCount() {
        return layerData.size();
    }

    @Override
    public LocationSettingsData getItem(int position) {
        return layerData.get(position);
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        ViewHolder mViewHolder;
        if (convertView == null) {

            mViewHolder = new ViewHolder();
            // Inflates list_line_icon_text whatever resource was given to the constructor.
            convertView = View.inflate(getContext(), R.layout.list_line_icon_text, null);
            mViewHolder.layerName  = convertView.findViewById(R.id.layer_name);
            mViewHolder.layerIcon = convertView.findViewById(R.id.layer_icon);
            mViewHolder.main_root = convertView.findViewById(R.id.widget_list_line_linear_layout);

            // Orientation picks the row background selector; it is set only when a row is created,
            // since recycled rows already carry it.
            if (convertView.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                mViewHolder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
            } else {
                mViewHolder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_closed_connect);
            }

            convertView.setTag(mViewHolder);
        }
        else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Only the text and icon change per position, so a recycled row shows the data of the
        // entry it is now bound to.
        mViewHolder.layerName.setText(layerData.get(index).getLayerName());
        mViewHolder.layerIcon.setImageDrawable(layerData.get(index).getLayerIcon());
        return convertView;
    }
}
