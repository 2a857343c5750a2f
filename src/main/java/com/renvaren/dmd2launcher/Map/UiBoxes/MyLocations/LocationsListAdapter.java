/*
 * Turns saved location records into list rows. Each row shows the title, a symbol icon, a
 * show-on-map toggle and the distance from the current device location. A ViewHolder kept in each
 * row's tag lets recycled rows skip repeated view lookups. Tapping the toggle hands the change to
 * the map's POI search and swaps the icon based on the visibility read just before the call.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MyLocations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.util.List;

public class LocationsListAdapter extends ArrayAdapter<EntityLocations> {

    private final MapInstance mapInstance;
    private final int mResource;
    /**
     * The same list given to the superclass; rows read their data from here by position.
     */
    private final List<EntityLocations> items;

    public LocationsListAdapter(@NonNull Context context, int resource, @NonNull List<EntityLocations> objects, MapInstance mapInstance) {
        super(context, resource, objects);
        mResource = resource;
        items = objects;
        this.mapInstance = mapInstance;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its child lookups are cached only when there is no recycled
        // view to reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), mResource, null);
            holder.locationName = convertView.findViewById(R.id.poiName);
            holder.locationIcon = convertView.findViewById(R.id.waypoint_icon);
            holder.distance = convertView.findViewById(R.id.poiDistance);

            holder.map_visible = convertView.findViewById(R.id.map_visible);
            // The holder is kept on the row so that a recycled convertView can give back its child
            // views without calling findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.locationName.setText(items.get(position).getTitle());
        holder.locationIcon.setImageResource(GpxUtils.ReturnDrawableWaypointUser(items.get(position).getSymbol()));


        if (items.get(position).getShowOnMap()) {
            holder.map_visible.setImageResource(R.drawable.gpx_show_icon);
        } else {
            holder.map_visible.setImageResource(R.drawable.gpx_hide_icon);
        }

        // The sizes are plain pixel values; ultra-wide landscape screens get rows 10 pixels
        // larger, for example 65 instead of 55 for the icons.
        if (Screen.isUltraWideLandscape(convertView.getContext())) {
            holder.locationName.setHeight(60);

            holder.locationIcon.setMaxHeight(65);
            holder.locationIcon.setMinimumHeight(65);
            holder.locationIcon.setMinimumWidth(65);
            holder.locationIcon.setMaxWidth(65);


            holder.map_visible.setMaxHeight(65);
            holder.map_visible.setMinimumHeight(65);
            holder.map_visible.setMinimumWidth(65);
            holder.map_visible.setMaxWidth(65);

        } else {
            holder.locationName.setHeight(50);

            holder.locationIcon.setMaxHeight(55);
            holder.locationIcon.setMinimumHeight(55);
            holder.locationIcon.setMinimumWidth(55);
            holder.locationIcon.setMaxWidth(55);


            holder.map_visible.setMaxHeight(55);
            holder.map_visible.setMinimumHeight(55);
            holder.map_visible.setMinimumWidth(55);
            holder.map_visible.setMaxWidth(55);
        }
        // The listener is set on every bind, so a recycled row always acts on its current position
        // and not on the item it showed before.
        holder.map_visible.setOnClickListener(v -> {
            // The state is read before the call, so the new icon is the opposite of this value.
            // For example, if the item was hidden (false), the show icon is set.
            boolean visible = items.get(position).getShowOnMap();
            mapInstance.getUiManager().getPoiSearch().setMyPlaceVisible(items.get(position), !visible);
            if (!visible) {
                holder.map_visible.setImageResource(R.drawable.gpx_show_icon);
            } else {
                holder.map_visible.setImageResource(R.drawable.gpx_hide_icon);
            }

        });

        // With no known device location, the distance is replaced by a fixed label.
        if (mapInstance.location == null) {
            holder.distance.setText("No Loc");
        } else {
            double distance = GpxUtils.Distance(items.get(position).getLatitude(), items.get(position).getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);

            // The distance is narrowed to float and formatted in miles or metric units according
            // to the map preference.
            holder.distance.setText(Conversions.distanceFromMetersToString((float) distance, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
        }


        return convertView;
    }

    /**
     * Holds the four child views that each bind updates.
     */
    static class ViewHolder {
        AppCompatTextView locationName;
        AppCompatImageView locationIcon;
        AppCompatTextView distance;
        AppCompatImageView map_visible;
    }
}
