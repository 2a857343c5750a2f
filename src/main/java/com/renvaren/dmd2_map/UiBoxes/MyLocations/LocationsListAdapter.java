/*
 * Binds saved user locations to list rows, showing each one's title, waypoint icon, a show/hide
 * toggle and its distance from the current device location. getView reuses recycled rows through a
 * ViewHolder kept in the row tag, then refills every field for the given position. Tapping the
 * toggle asks the map's POI search to flip the location's visibility and swaps the icon
 * immediately.
 */
package com.renvaren.dmd2_map.UiBoxes.MyLocations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityLocations;
import com.renvaren.dmd2_utils.Conversions;

import java.util.List;

/**
 * Adaptador para la lista de localizaciones
 */
public class LocationsListAdapter extends ArrayAdapter<EntityLocations> {
    private final int mResource;
    /**
     * Entries are read from this list by position, both in getView and inside the toggle click
     * listener.
     */
    private final List<EntityLocations> items;
    private final MapInstance mapInstance;
    /**
     * Holds a row's four child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder{
        AppCompatTextView locationName;
        AppCompatTextView distance;
        AppCompatImageView locationIcon;
        AppCompatImageView map_visible;
    }
    public LocationsListAdapter(Context context, int resource, List<EntityLocations> objects, MapInstance mapInstance) {
        super(context, resource, objects);
        mResource = resource;
        items = objects;
        this.mapInstance = mapInstance;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View row = convertView;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder stored as the tag. Otherwise the holder stored here earlier is read back.
        if(row == null)
        {
            holder = new ViewHolder();
            row = View.inflate(getContext(),mResource, null);
            holder.locationName = row.findViewById(R.id.poiName);
            holder.locationIcon = row.findViewById(R.id.waypoint_icon);
            holder.distance = row.findViewById(R.id.poiDistance);
            holder.map_visible = row.findViewById(R.id.map_visible);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        // Every field is set again on each call because a recycled row still shows the previous
        // item's values.
        holder.locationName.setText( items.get(position).getTitle());
        holder.locationIcon.setImageResource(GpxUtils.ReturnDrawableWaypointUser(items.get(position).getSymbol()));

        if(items.get(position).getShowOnMap())
        {
            holder.map_visible.setImageResource(R.drawable.gpx_show_icon);
        }
        else
        {
            holder.map_visible.setImageResource(R.drawable.gpx_hide_icon);
        }

        ViewHolder finalHolder = holder;
        // The listener is replaced on each bind, so it acts on the current position. The icon
        // follows the inverted old flag rather than a re-read value. For example, a hidden
        // location (false) is asked to become visible and gets gpx_show_icon.
        holder.map_visible.setOnClickListener(view -> {

            boolean currentVisible = items.get(position).getShowOnMap();

            mapInstance.getUiManager().getPoiSearch().setMyPlaceVisible(items.get(position),!currentVisible);

            if(!currentVisible)
            {
                finalHolder.map_visible.setImageResource(R.drawable.gpx_show_icon);
            }
            else
            {
                finalHolder.map_visible.setImageResource(R.drawable.gpx_hide_icon);
            }

        });

        // Without a known device location the row shows "No Loc" instead of a distance.
        if(mapInstance.location==null)
        {
            holder.distance.setText("No Loc");
        }
        else
        {
            double distance = GpxUtils.Distance(items.get(position).getLatitude(), items.get(position).getLongitude(), 0,
                    mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);

            // The distance is cast to float and formatted in miles or metric units according to
            // the map preferences.
            holder.distance.setText(Conversions.distanceFromMetersToString((float) distance, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
        }

        return row;
    }

}
