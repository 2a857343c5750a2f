/*
 * Shows saved place-history entries as list rows, each with the entry's title, its address and its
 * distance from the map's current location, in miles or metric units according to the map
 * preferences. Rows are built from the same line layout as point-of-interest results, and a
 * ViewHolder stored in each row's tag saves repeated view lookups when Android hands back a
 * recycled row.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.GooglePlaceSearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityPlaceHistory;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.List;

public class GooglePlaceSearchHistoryAdapter extends ArrayAdapter<EntityPlaceHistory> {

    private final MapInstance mapInstance;
    private final List<EntityPlaceHistory> items;

    public GooglePlaceSearchHistoryAdapter(@NonNull Context context, int resource, @NonNull List<EntityPlaceHistory> items, MapInstance mapInstance) {
        super(context, resource, items);
        // getView reads each row's data from this list by position, so it must be the same list
        // given to the ArrayAdapter constructor.
        this.items=items;
        this.mapInstance=mapInstance;
    }

    static class ViewHolder {
        AppCompatImageView icon1;
        AppCompatImageView icon2;
        AppCompatImageView icon3;
        AppCompatTextView poiName;
        AppCompatTextView details;
        AppCompatTextView poiDistance;
    }
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        // A new row is inflated only when Android has no recycled row to reuse; otherwise the
        // cached holder is taken from the row's tag.
        if (rowView == null) {
            viewHolder = new ViewHolder();
            rowView = View.inflate(getContext(), R.layout.poisearch_poi_line, null);
            viewHolder.poiName = rowView.findViewById(R.id.poiName);
            viewHolder.details = rowView.findViewById(R.id.details);
            viewHolder.poiDistance = rowView.findViewById(R.id.poiDistance);
            viewHolder.icon1 = rowView.findViewById(R.id.address_icon);
            viewHolder.icon2 = rowView.findViewById(R.id.phone_icon);
            viewHolder.icon3 = rowView.findViewById(R.id.url_icon);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // The shared line layout has address, phone and link icons; they are hidden on every bind
        // because history entries only show text.
        viewHolder.icon1.setVisibility(View.GONE);
        viewHolder.icon2.setVisibility(View.GONE);
        viewHolder.icon3.setVisibility(View.GONE);

        viewHolder.poiName.setText(items.get(position).getTitle());
        viewHolder.details.setText(items.get(position).getAddress());

        // Both points are passed with altitude 0, so the result is a ground distance in meters;
        // mapInstance.location must already be set or this line throws.
        double dist= GpxUtils.Distance(items.get(position).getLatitude(),items.get(position).getLongitude(),0, mapInstance.location.getLatitude(),mapInstance.location.getLongitude(),0);
        viewHolder.poiDistance.setText(Conversions.distanceFromMetersToString(dist,mapInstance.getPreferencesManagerMap().getUseMiles(),true));
        return rowView;
    }
}
