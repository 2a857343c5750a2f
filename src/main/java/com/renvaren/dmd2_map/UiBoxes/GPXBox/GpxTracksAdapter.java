package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.R;

import java.util.List;

/**
 * Lists the tracks of GPX files with a show/hide toggle per track.
 */
public class GpxTracksAdapter extends ArrayAdapter<GpxTrack> {

    private final int mResource;
    private final List<GpxTrack> items;

    //Constructor
    public GpxTracksAdapter(Context context, int resource, List<GpxTrack> items) {
        super(context, resource, items);
        mResource = resource;
        this.items = items;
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

            // GpxRoutesAdapter also uses this ViewHolder, so its fields serve both adapters.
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
            // The cast holds only for rows built by this method, whose tag is set when the row is
            // inflated.
            holder = (ViewHolder) rowView.getTag();
        }
        // No range or null check is made, so pos must index an existing track.
        if(items.get(pos).getState()) {
            holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_show_icon));
        }else{
            holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_hide_icon));
        }
        holder.countryName.setText(items.get(pos).getName());
        // An effectively final copy for the lambda, since holder is assigned in two branches.
        ViewHolder finalHolder = holder;
        holder.show_hide.setOnClickListener(view -> {
            boolean state = items.get(pos).getState();
            // The track's own GpxFile applies the change. The icon then shows the opposite of the
            // state read before the click.
            items.get(pos).getGpxFile().setTracksState(items.get(pos),!state);
            if (!state) {
                finalHolder.show_hide.setImageDrawable(AppCompatResources.getDrawable(finalHolder.show_hide.getContext(), R.drawable.gpx_show_icon));
            } else {
                finalHolder.show_hide.setImageDrawable(AppCompatResources.getDrawable(finalHolder.show_hide.getContext(), R.drawable.gpx_hide_icon));
            }
        });
        return rowView;
    }

    // The ViewHolder avoids unnecessary calls have access
// to each of the individual row controls (UI elements)

    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView show_hide;
    }
}
