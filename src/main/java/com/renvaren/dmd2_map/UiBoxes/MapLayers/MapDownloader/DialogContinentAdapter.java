/*
 * Binds each continent entry to a list row with its name, an icon chosen from that name through
 * MapFilesUtils, and a badge showing its pending map update count. Rows follow the ViewHolder
 * pattern: a new row is inflated and its three child views are cached in its tag, and a recycled
 * row reuses that tag instead of looking the views up again.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.utils.MapFilesUtils;

import java.util.List;

public class DialogContinentAdapter extends ArrayAdapter<MapDownloaderContinentData> {

    private final int mResource;
    private final List<MapDownloaderContinentData> items;

    public DialogContinentAdapter(Context context, int resource, List<MapDownloaderContinentData> continentsList) {
        super(context, resource, continentsList);
        mResource = resource;
        // Holds the caller's list itself, so update counts changed on its entries show on the next
        // bind.
        items = continentsList;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            rowView = View.inflate(getContext(), mResource, null);

            holder.continentName = rowView.findViewById(R.id.application_name);
            holder.continentIcon = rowView.findViewById(R.id.application_icon);
            holder.map_updates_count = rowView.findViewById(R.id.map_updates_count);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        holder.continentName.setText(items.get(position).getName());
        holder.continentIcon.setImageDrawable(MapFilesUtils.getContinentIcon(parent.getContext(),items.get(position).getName()));
        // Set on every bind because a recycled row keeps whatever state its earlier bind left.
        holder.continentIcon.setVisibility(View.VISIBLE);

        // The badge shows only for a positive count, e.g. 3 shows "3". Zero uses INVISIBLE rather
        // than GONE, so the row keeps the badge's space.
        if (items.get(position).getUpdateCount()>0) {
            holder.map_updates_count.setVisibility(View.VISIBLE);
            holder.map_updates_count.setText(""+items.get(position).getUpdateCount());
        }else {
            holder.map_updates_count.setVisibility(View.INVISIBLE);
        }
        return rowView;
    }

    static class ViewHolder {
        AppCompatTextView continentName;
        AppCompatImageView continentIcon;
        AppCompatTextView map_updates_count;
    }
}
