package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

import java.util.List;

/**
 * Lists GPX files with a show/hide toggle. Visibility changes go through the map's GPX manager
 * rather than being set on the file directly.
 */
public class GpxFilesAdapter extends ArrayAdapter<GpxFile> {
    private final int mResource;
    private final List<GpxFile> items;
    private final MapInstance mapInstance;

    //Constructor
    public GpxFilesAdapter(Context context, int resource, List<GpxFile> items,MapInstance mapInstance) {
        super(context, resource, items);
        mResource = resource;
        this.items = items;
        this.mapInstance = mapInstance;
    }

    @NonNull
    @Override
    public View getView(int pos, View inView, @NonNull ViewGroup parent) {

        // The ViewHolder will buffer the assess to the individual fields of the row
        // layout
        ViewHolder holder;
        // Recycle existing view if passed as parameter
        // This will save memory and time on Android
        // This only works if the base layout for all classes are the same
        View rowView = inView;
        if (rowView == null) {
            holder = new ViewHolder();
            // Inflate the custom row layout from your XML.
            View view = View.inflate(getContext(), mResource, null);
            // get the reference of the each components of the row.
            holder.countryName = view.findViewById(R.id.app_name);
            holder.show_hide = view.findViewById(R.id.app_icon);
            // the setTag is used to store the data within this row
            view.setTag(holder);
            rowView = view;
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Rows bind only when pos is non-negative and the list has items. Otherwise the row is
        // returned as it was, so a recycled row keeps its previous text and icon.
        if (pos > -1 && items!=null && !items.isEmpty()){
            // An index past the end or a null entry shows the hide icon.
            if(items.size()>pos && items.get(pos) != null && items.get(pos).getState()) {
                holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_show_icon));
            }else{
                holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_hide_icon));
            }

            holder.countryName.setText(items.get(pos).getTitle());
            // A lambda needs an effectively final variable, and holder is assigned in two
            // branches.
            ViewHolder finalHolder = holder;
            // This replaces any listener from an earlier binding, so a recycled row toggles the
            // item at its current position.
            holder.show_hide.setOnClickListener(view -> {
                // State is read at click time, and the icon is set from that value flipped. For
                // example, false before the click shows the show icon.
                boolean state = items.get(pos).getState();
                mapInstance.getGpxManager().setGpxState(items.get(pos),!state);
                if (!state) {
                    finalHolder.show_hide.setImageDrawable(AppCompatResources.getDrawable(finalHolder.show_hide.getContext(), R.drawable.gpx_show_icon));
                } else {
                    finalHolder.show_hide.setImageDrawable(AppCompatResources.getDrawable(finalHolder.show_hide.getContext(), R.drawable.gpx_hide_icon));
                }
            });

        }else{
            Log.v("GPXAdapt","Cond1 failed");
        }
        return rowView;
    }

    // The ViewHolder avoids unnecessary calls have access
// to each of the individual row controls (UI elements)
    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView show_hide;
    }
}
