/*
 * Fills one list row per POI category by inflating poisearch_cat_item, caching its child views in
 * a ViewHolder stored as the row's tag, and setting the category's name and icon. The same list is
 * kept as items and passed to ArrayAdapter, so getView and the base adapter's count read one
 * shared list.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;

import java.util.List;

public class PoiCatAdapter extends ArrayAdapter<PoiCategory> {


    private final List<PoiCategory> items;


    public PoiCatAdapter(Context context, int textViewResourceId, List<PoiCategory> items) {
        super(context, textViewResourceId, items);
        this.items = items;


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is offered, so the three findViewById
        // lookups run once per row view rather than on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.poisearch_cat_item, null);
            holder.sensorIcon = convertView.findViewById(R.id.application_icon);
            holder.sensorName = convertView.findViewById(R.id.application_name);
            holder.poi_cat_box = convertView.findViewById(R.id.poi_cat_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); // Handle items cache
        }

        // Name and icon are set on every bind, including recycled rows, so no text or icon carries
        // over from the item the row held before.
        holder.sensorName.setText(items.get(position).getCatNameOriginal());
        holder.sensorIcon.setImageDrawable(items.get(position).getCatIcon());


        return convertView;
    }


    static class ViewHolder {
        LinearLayout poi_cat_box;
        AppCompatImageView sensorIcon;
        AppCompatTextView sensorName;
    }
}
