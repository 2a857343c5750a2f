/*
 * Binds saved locations to picker cells, showing each location's title and an icon chosen from its
 * symbol. Cells are inflated from the layout passed to the constructor and reused through a holder
 * stored in the view's tag, so the view lookups happen once per cell.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Places;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class PlaceSelectorAdapter extends ArrayAdapter<EntityLocations> {

    private final int mResource;

    /**
     * Holds the icon and label views of one inflated cell so that a recycled cell skips
     * findViewById.
     */
    static class ViewHolder {
        AppCompatImageView appIcon;
        AppCompatTextView appName;
    }

    public PlaceSelectorAdapter(Context context, int
            resource, List<EntityLocations> items) {
        super(context, resource, items);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        View view;

        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated with no parent; the given layout must contain the application_icon and
            // application_name views that the holder looks up.
            view = View.inflate(getContext(), mResource, null);

            holder.appIcon = view.findViewById(R.id.application_icon);
            holder.appName = view.findViewById(R.id.application_name);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        holder.appName.setText(getItem(position).getTitle());
        // The icon is whatever drawable resource GpxUtils returns for the location's symbol.
        holder.appIcon.setImageResource(GpxUtils.ReturnDrawableWaypointUser(getItem(position).getSymbol()));

        return view;
    }



}
