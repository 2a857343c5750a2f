/*
 * Binds SensorData entries to grid cells, reusing a recycled cell when the grid passes one and
 * otherwise inflating the given item layout.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets.Indicators;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvaren.dmd2launcher.R;

import java.util.List;

public class SensorSelectorAdapter extends ArrayAdapter<SensorData> {

    private final int mResource;

    public SensorSelectorAdapter(
            Context context,
            int resource,
            List<SensorData> objects
    ) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(getContext(), mResource, null);
        }

        ImageView icon = convertView.findViewById(R.id.application_icon);
        TextView name = convertView.findViewById(R.id.application_name);

        // The item is stored as the cell's tag on every bind, including reused cells, so the
        // dialog's click listener reads the entry currently shown rather than an earlier one.
        convertView.setTag(getItem(position));

        name.setText(getItem(position).getSensorName());
        icon.setImageDrawable(getItem(position).getSensorIcon());

        return convertView;
    }
}
