/*
 * Shows GpxFile items as list rows, each with its title and an eye icon reflecting whether the
 * file is enabled. Tapping the icon flips the item's state and swaps the icon in place without
 * rebuilding the list.
 */
package com.renvaren.dmd2_map.Ui.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2_map.DataTypes.GpxFile;
import com.renvaren.dmd2_map.R;

import java.util.List;

/**
 * A custom Array List Adapter to display GPX files with a toggle for their visibility state
 */
public class GpxFilesList extends ArrayAdapter<GpxFile> {

    /**
     * Row layout that getView inflates; it must contain views with the ids map_icon and map_name.
     */
    private final int mResource;

    public GpxFilesList(Context context, int resource, List<GpxFile> items) {
        // The superclass gets a fixed layout, but rows are inflated from mResource, the layout the
        // caller passed in.
        super(context, R.layout.gpxbox_file_list, items);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), mResource, null);
        }

        ImageView mapIcon = convertView.findViewById(R.id.map_icon);
        TextView mapName = convertView.findViewById(R.id.map_name);

        // The listener is set again on every bind, so a recycled row toggles the item now shown at
        // this position, not the one it showed before.
        mapIcon.setOnClickListener(v -> ToggleGPXState(getItem(position), mapIcon));

        if (getItem(position).isEnabled()) {
            mapIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(), R.drawable.ic_eye_show));
        } else {
            mapIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(), R.drawable.ic_eye_hide));
        }
        mapName.setText(getItem(position).getTitle());
        return convertView;
    }

    private void ToggleGPXState(GpxFile item, ImageView imageView) {
        if (item.isEnabled()) {
            imageView.setImageDrawable(AppCompatResources.getDrawable(imageView.getContext(), R.drawable.ic_eye_hide));
            item.disable();
        } else {
            imageView.setImageDrawable(AppCompatResources.getDrawable(imageView.getContext(), R.drawable.ic_eye_show));
            item.enable();
        }
    }
}
