/*
 * Supplies one row view per PoiCategory for a list widget, showing the category's name and icon.
 * getView reuses recycled rows through a ViewHolder stored in the view's tag, so child lookups by
 * id happen only once per inflated row.
 */
package com.renvaren.dmd2_map.UiBoxes.PoiSearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.R;

import java.util.List;

public class PoiCatAdapter extends ArrayAdapter<PoiCategory> {

    /**
     * Same list handed to the superclass; getView reads rows from it directly by position, so the
     * position must be within this list.
     */
    private final List<PoiCategory> items;

    public PoiCatAdapter(Context context, int textviewid, List<PoiCategory> items) {
        super(context, textviewid, items);
        this.items = items;
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    static class ViewHolder {

        AppCompatImageView sensorIcon;
        AppCompatTextView sensorName;
        LinearLayout poi_cat_box;

    }

    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View v;

        final ViewHolder holder;
        // Rows always come from poisearch_cat_item, whatever resource id was passed to the
        // constructor.
        if (convertView == null) {
            holder = new ViewHolder();
            v = View.inflate(getContext(), R.layout.poisearch_cat_item, null);

            holder.sensorIcon = v.findViewById(R.id.application_icon);
            holder.sensorName = v.findViewById(R.id.application_name);
            holder.poi_cat_box = v.findViewById(R.id.poi_cat_box);


            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        holder.sensorName.setText(items.get(position).getCatNameOriginal());
        holder.sensorIcon.setImageDrawable(items.get(position).getCatIcon());

        return v;
    }
}
