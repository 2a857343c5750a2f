/*
 * Renders each saved place-history entry as a list row showing its title, address and distance
 * from the map's current location, formatted in miles or metric units according to the map
 * preferences. Child views are found once per inflated row and cached in a holder stored as the
 * view's tag, so recycled rows skip the lookups.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.PlaceSearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityPlaceHistory;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.List;

public class PlaceSearchHistoryAdapter extends ArrayAdapter<EntityPlaceHistory> {

    private final List<EntityPlaceHistory> items;
    private final MapInstance mapInstance;

    public PlaceSearchHistoryAdapter(Context context, int textViewResourceId,
                        List<EntityPlaceHistory> items, MapInstance mapInstance) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.mapInstance = mapInstance;
    }


    /**
     * Caches one row's child views; it is attached with setTag so a recycled convertView can reuse
     * it through getTag.
     */
    static class ViewHolder {
        AppCompatTextView poiName;
        AppCompatTextView details;
        AppCompatTextView poiDistance;

        AppCompatImageView icon1;
        AppCompatImageView icon2;
        AppCompatImageView icon3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();

            view = View.inflate(getContext(), R.layout.poisearch_poi_line, null);
            holder.poiName = view.findViewById(R.id.poiName);
            holder.details = view.findViewById(R.id.details);
            holder.poiDistance = view.findViewById(R.id.poiDistance);
            holder.icon1 = view.findViewById(R.id.address_icon);
            holder.icon2 = view.findViewById(R.id.phone_icon);
            holder.icon3 = view.findViewById(R.id.url_icon);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // All three icons are hidden on every bind, so history rows never show them whatever state
        // a recycled row had.
        holder.icon1.setVisibility(View.GONE);
        holder.icon2.setVisibility(View.GONE);
        holder.icon3.setVisibility(View.GONE);

        holder.poiName.setText(items.get(position).getTitle());
        holder.details.setText(items.get(position).getAddress());

        // Both altitude arguments are passed as 0; mapInstance.location is dereferenced here, so
        // it must be set before any row is drawn.
        double distance = GpxUtils.Distance(items.get(position).getLatitude(),
                items.get(position).getLongitude(),0,
                mapInstance.location.getLatitude(),
                mapInstance.location.getLongitude(),0);


        // The distance in meters is turned into display text, using miles when the map preference
        // asks for them.
        holder.poiDistance.setText(Conversions.distanceFromMetersToString(distance,
                mapInstance.getPreferencesManagerMap().getUseMiles(),true));

        return view;
    }
}
